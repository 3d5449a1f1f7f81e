package io.heap.core

import java.net.URL

/**
 * Recording options. baseUri is where uploads go; its default names no real host, so set it to
 * the collection API.
 */
class Options(
    val baseUri: URL = URL("https://localhost/"),
    /** Seconds between uploads. */
    val uploadInterval: Int = 15,
    val disableInteractionTextCapture: Boolean = false,
    val disableInteractionAccessibilityLabelCapture: Boolean = false,
    val disablePageviewAutocapture: Boolean = false
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "baseUri" to baseUri.toString(),
        "uploadInterval" to uploadInterval,
        "disableInteractionTextCapture" to disableInteractionTextCapture,
        "disableInteractionAccessibilityLabelCapture" to disableInteractionAccessibilityLabelCapture,
        "disablePageviewAutocapture" to disablePageviewAutocapture
    )
}
