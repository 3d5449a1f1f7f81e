package io.heap.core.common.bail

import io.heap.core.Heap
import io.heap.core.logs.HeapLogger

/**
 * Stops Heap for the rest of the process when its own background work fails unexpectedly.
 */
object Bailer {
    @Volatile
    private var bailed = false

    fun hasBailed() = bailed

    fun bail(throwable: Throwable) {
        HeapLogger.error("Heap encountered an unexpected error and has stopped recording.", throwable = throwable)
        bailed = true
        Heap.stopRecording()
    }
}
