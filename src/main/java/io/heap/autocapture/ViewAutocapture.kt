package io.heap.autocapture

import io.heap.core.Heap

/** The start of view autocapture: call register() before Heap.startRecording. */
object ViewAutocapture {
    fun register() = Heap.registerSource(ViewAutocaptureSource.INSTANCE)
}
