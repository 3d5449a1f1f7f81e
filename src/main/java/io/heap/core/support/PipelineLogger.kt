/*
 * Passes info, debug and trace messages on to HeapLogger only while enabled is true, and
 * HeapLogger's level still filters them; enabled is volatile so other threads see a change.
 */
package io.heap.core.support

import io.heap.core.logs.HeapLogger

/** HeapLogger for the bridge's own messages, which can be switched off. */
internal class PipelineLogger {
    @Volatile
    var enabled = true

    fun info(message: String, throwable: Throwable? = null) {
        if (enabled) HeapLogger.info(message, throwable = throwable)
    }

    fun debug(message: String, throwable: Throwable? = null) {
        if (enabled) HeapLogger.debug(message, throwable = throwable)
    }

    fun trace(message: String, throwable: Throwable? = null) {
        if (enabled) HeapLogger.trace(message, throwable = throwable)
    }
}
