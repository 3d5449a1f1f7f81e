package io.heap.autocapture.capture.util

/** Capture flags that view autocapture takes from the options when recording starts. */
object ViewUtils {
    @Volatile
    var interactionTextCaptureDisabled = false

    @Volatile
    var interactionAccessibilityLabelCaptureDisabled = false
}
