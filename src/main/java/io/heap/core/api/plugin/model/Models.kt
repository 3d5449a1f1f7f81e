/*
 * Data passed along the pageview and interaction paths: the library a call came from, a pageview
 * with its session, time, properties and optional bridged key, and the kinds and nodes of an
 * interaction. The types only hold values and check none of them.
 */
package io.heap.core.api.plugin.model

import java.util.Date

data class SourceInfo(
    val name: String,
    val version: String,
    val platform: String,
    val properties: Map<String, Any?>
)

data class PageviewProperties(
    val componentOrClassName: String?,
    val title: String?,
    val sourceProperties: Map<String, Any?>
) {
    /**
     * Each setter returns this builder so calls chain; a field never set stays null, or an empty
     * map.
     */
    class Builder {
        private var componentOrClassName: String? = null
        private var title: String? = null
        private var sourceProperties: Map<String, Any?> = emptyMap()

        fun setComponentOrClassName(componentOrClassName: String?) = apply { this.componentOrClassName = componentOrClassName }
        fun setTitle(title: String?) = apply { this.title = title }
        fun setSourceProperties(sourceProperties: Map<String, Any?>) = apply { this.sourceProperties = sourceProperties }
        fun build() = PageviewProperties(componentOrClassName, title, sourceProperties)
    }
}

data class Pageview(
    val id: String,
    val sessionId: String,
    val properties: PageviewProperties,
    val timestamp: Date,
    val sourceInfo: SourceInfo?,
    val bridgedPageviewKey: String?
)

enum class InteractionType {
    CLICK,
    TOUCH,
    CHANGE,
    SUBMIT
}

data class InteractionNode(
    val nodeName: String,
    val nodeText: String? = null,
    val accessibilityLabel: String? = null
)
