package io.heap.core.support

import io.heap.core.api.plugin.model.Pageview

/**
 * The pageviews that the framework tracked, under the keys it refers to them by.
 */
class BridgedPageviewStore {

    private val pageviews = LinkedHashMap<String, Pageview>()

    /** Stores the pageview and drops, returning their keys, those of other sessions. */
    @Synchronized
    fun add(pageview: Pageview, key: String): List<String> {
        pageviews[key] = pageview
        val expiredKeys = pageviews.filterValues { it.sessionId != pageview.sessionId }.keys.toList()
        expiredKeys.forEach { pageviews.remove(it) }
        return expiredKeys
    }

    /** Returns the keys that were stored and are now removed. */
    @Synchronized
    fun remove(keys: List<String>?): List<String> = keys.orEmpty().filter { pageviews.remove(it) != null }

    @Synchronized
    fun get(key: String): Pageview? = pageviews[key]

    @Synchronized
    fun keyOf(pageview: Pageview): String? = pageview.bridgedPageviewKey?.takeIf { pageviews[it] == pageview }
}
