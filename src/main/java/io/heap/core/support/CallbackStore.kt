package io.heap.core.support

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Callbacks waiting for the framework's reply, under random ids; each is called once, with the
 * reply or with a failure when the reply is an error or doesn't come in time.
 */
class CallbackStore {

    private val callbacks = ConcurrentHashMap<String, (Result<Any?>) -> Unit>()

    fun add(timeoutMillis: Long, callback: (Result<Any?>) -> Unit): String {
        val callbackId = UUID.randomUUID().toString()
        callbacks[callbackId] = callback
        timeouts.schedule({
            callbacks.remove(callbackId)?.invoke(Result.failure(TimeoutException("No reply within $timeoutMillis ms")))
        }, timeoutMillis, TimeUnit.MILLISECONDS)
        return callbackId
    }

    fun dispatch(callbackId: String, data: Any?, error: String?) {
        val callback = callbacks.remove(callbackId) ?: return
        callback(if (error != null) Result.failure(Exception(error)) else Result.success(data))
    }

    private companion object {
        val timeouts = Executors.newSingleThreadScheduledExecutor { Thread(it, "HeapBridgeTimeouts").apply { isDaemon = true } }
    }
}
