/*
 * Connects the Heap SDK to a host framework in both directions. Inbound, the framework calls
 * handleInvocation with a method name and an argument map, and the matching branch calls the Heap
 * API and returns a plain result. Outbound, once attachRuntimeBridge registers this object with
 * Heap, SDK lifecycle events go to the delegate's sendInvocation with a callback id, and the
 * framework's reply comes back through handleResult to resume the waiting coroutine. Pageviews
 * tracked from the framework are kept in pageviewStore under random keys, so later calls can refer
 * to them by key. attachLogChannel can also route HeapLogger output to the delegate, and
 * detachListeners undoes both attachments.
 */
package io.heap.core.support

import android.content.Context
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.LogChannel
import io.heap.core.logs.LogLevel
import java.util.Date
import java.util.UUID
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Heap Bridge Support
 *
 * This class is used by Heap integrations to subscribe to lifecycle events and bridge data into
 * the Heap data pipeline. Method calls from the target framework are handled via
 * [handleInvocation], and calls into the target framework are sent through a [Delegate] interface.
 */
class HeapBridgeSupport(private val context: Context) : RuntimeBridge, LogChannel {

    // region Framework Lifecycle

    /**
     * An interface for delegates to receive event data and instructions.
     */
    interface Delegate {
        /**
         * Sends data and instructions to the delegate.
         *
         * @param method A method signature identifying the method type to call.
         * @param arguments Arguments from a Heap API method call.
         * @param callbackId An identifier the target framework uses to invoke a callback.
         */
        fun sendInvocation(
            method: String,
            arguments: Map<*, *>,
            callbackId: String? = null
        )
    }

    /**
     * Holds the HeapLogger channel that was active when attachLogChannel took over, so
     * detachListeners can hand logging back to it.
     */
    private var originalLogChannel: LogChannel? = null
    /**
     * Set only by a successful attachLogChannel; detachListeners checks it so it never replaces a
     * channel this bridge did not take over.
     */
    private var hasAttachedLogger = false

    /**
     * Receives every outbound call, both lifecycle notifications and forwarded log lines. While it
     * is null, the two attach methods return false, invokeOnBridge fails at once and printLog
     * drops messages.
     */
    var delegate: Delegate? = null

    // Default to 5 seconds
    var delegateTimeoutMillis: Long = 5000

    /**
     * Maps the random keys that trackPageview hands to the framework onto Heap pageviews; track,
     * trackInteraction and reissuePageview resolve pageviews through it.
     */
    val pageviewStore = BridgedPageviewStore()
    /**
     * Pending outbound calls keyed by callback id; invokeOnBridge registers entries and
     * handleResult settles them.
     */
    val callbackStore = CallbackStore()
    /**
     * Reports bridge problems such as unknown methods and lifecycle calls that failed;
     * attachLogChannel turns it off.
     */
    internal val pipelineLogger = PipelineLogger()

    /**
     * The runtime bridge is removed first, so no further lifecycle calls go out. The old log
     * channel comes back only when a previous channel was recorded, this bridge attached itself,
     * and it is still HeapLogger's active channel; a channel installed later by someone else is
     * left in place.
     */
    fun detachListeners() {
        Heap.removeRuntimeBridge(this)
        originalLogChannel?.let {
            if (hasAttachedLogger && HeapLogger.logChannel == this) {
                HeapLogger.logChannel = it
            }
        }
    }

    // endregion

    // region Delegate

    @Throws(UnknownMethodException::class, InvalidParametersException::class)
    fun handleInvocation(method: String, arguments: Map<Any, Any?>): Any? {
        // Dispatches on the method string. The attach cases return a Boolean saying whether
        // anything changed, the getters return the Heap value, trackPageview returns a map, and
        // the rest return null. An unrecognised name is logged and raises UnknownMethodException.
        // Each handler reads its arguments before any Heap call runs.
        return when (method) {
            "attachRuntimeBridge" -> {
                // With no delegate there is nobody to receive lifecycle calls, so registration is
                // refused with false.
                delegate ?: return false
                Heap.addRuntimeBridge(this)
                true
            }
            "attachLogChannel" -> {
                delegate ?: return false
                // A second attach returns false. Otherwise it would record this bridge as the
                // original channel, and detachListeners could never restore the real one.
                if (HeapLogger.logChannel == this) {
                    false
                } else {
                    pipelineLogger.info("Attaching HeapLogger to HeapBridgeSupport." +
                            " Messages will appear in the target framework.")
                    pipelineLogger.debug("Disabling log messages about HeapBridgeSupport" +
                            " to prevent recursive logging.")
                    // After the switch below, HeapLogger output flows through printLog to the
                    // delegate. The pipeline logger is silenced first, as its debug message says,
                    // to prevent recursive logging; the two messages above are the last it sends.
                    pipelineLogger.enabled = false
                    hasAttachedLogger = true
                    // Must be read before the assignment on the next line, or it would record this
                    // bridge instead of the previous channel.
                    originalLogChannel = HeapLogger.logChannel
                    HeapLogger.logChannel = this
                    // Goes out through the new channel, so it is the first message the framework
                    // receives via printLog.
                    HeapLogger.info("Heap logger has been attached to the console.")
                    true
                }
            }

            "addEventProperties" -> addEventProperties(arguments)
            "addUserProperties" -> addUserProperties(arguments)
            "clearEventProperties" -> clearEventProperties()
            "environmentId" -> environmentId()
            "fetchSessionId" -> fetchSessionId()
            "heapLogger_log" -> SupportLogger.log(arguments, pipelineLogger)
            "heapLogger_logLevel" -> SupportLogger.logLevel()
            "heapLogger_setLogLevel" -> SupportLogger.setLogLevel(arguments, pipelineLogger)
            "identify" -> identify(arguments)
            "identity" -> identity()
            "removeEventProperty" -> removeEventProperty(arguments)
            "resetIdentity" -> resetIdentity()
            "sessionId" -> sessionId()
            "startRecording" -> startRecording(arguments)
            "stopRecording" -> stopRecording(arguments)
            "track" -> track(arguments)
            "trackInteraction" -> trackInteraction(arguments)
            "trackPageview" -> trackPageview(arguments)
            "userId" -> userId()
            else -> {
                // Logged before throwing, so the framework's caller gets the exception and the
                // pipeline log keeps the offending name.
                pipelineLogger
                    .debug("HeapBridgeSupport received an unknown method invocation: $method.")
                throw UnknownMethodException()
            }
        }
    }

    /**
     * The framework calls this with the callbackId it received in sendInvocation, passing either
     * data or an error. The store uses it to resume the matching suspended invokeOnBridge.
     */
    fun handleResult(callbackId: String, data: Any?, error: String?) {
        callbackStore.dispatch(callbackId, data, error)
    }

    // endregion

    // region Target Framework Invocations

    private suspend fun invokeOnBridge(method: String, arguments: Map<String, Any?>): Any? {
        // Turns the delegate's callback-style reply into a suspending call. A callback is
        // registered, its id goes out with the invocation, and the coroutine waits until the store
        // delivers a Result. resumeWith then either returns that Result's value or throws its
        // error. With no delegate the call fails at once with "No delegate".
        return suspendCoroutine { continuation ->
            val delegate = delegate
            if (delegate != null) {
                // delegateTimeoutMillis is read on every call and handed to the store with the
                // callback, so changing it affects only later invocations.
                val callbackId = callbackStore.add(delegateTimeoutMillis) {
                    continuation.resumeWith(it)
                }
                // The callback is already stored before the framework sees its id, so a reply
                // given even during sendInvocation can be matched.
                delegate.sendInvocation(method, arguments, callbackId)
            } else {
                continuation.resumeWithException(Throwable("No delegate"))
            }
        }
    }

    /**
     * Options are sent as the map from toMap() and the reply value is ignored. Any failure, such
     * as a missing delegate or an error reply, is caught and logged at trace level, so it never
     * propagates into the SDK's recording start.
     */
    override suspend fun onStartRecording(options: Options) {
        try {
            invokeOnBridge("didStartRecording", mapOf("options" to options.toMap()))
        } catch (t: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling start recording.",
                throwable = t)
        }
    }

    override suspend fun onStopRecording() {
        try {
            // An empty argument map still goes through invokeOnBridge, so this waits for the
            // framework's reply like the other notifications.
            invokeOnBridge("didStopRecording", mapOf())
        } catch (t: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling stop recording.",
                throwable = t)
        }
    }

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
        try {
            // Date.time is milliseconds since the Unix epoch, the unit JavaScript dates use; a
            // Date one second after the epoch is sent as 1000. The foregrounded flag passes
            // through unchanged.
            invokeOnBridge("sessionDidStart", mapOf(
                "sessionId" to sessionId,
                "javascriptEpochTimestamp" to timestamp.time,
                "foregrounded" to foregrounded
            ))
        } catch (t: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling session start.",
                throwable = t)
        }
    }

    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
        // Activity changes are not forwarded to the target framework.
    }

    override suspend fun onApplicationForegrounded(timestamp: Date) {
        try {
            // Same pattern as the session start: the timestamp is sent as epoch milliseconds, and
            // errors are swallowed after a trace message.
            invokeOnBridge("applicationDidEnterForeground", mapOf(
                "javascriptEpochTimestamp" to timestamp.time
            ))
        } catch (t: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling application foregrounding.",
                throwable = t)
        }
    }

    override suspend fun onApplicationBackgrounded(timestamp: Date) {
        try {
            // Mirrors the foreground notification under its own method name, so the framework can
            // tell the two transitions apart.
            invokeOnBridge("applicationDidEnterBackground", mapOf(
                "javascriptEpochTimestamp" to timestamp.time
            ))
        } catch (t: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling application backgrounding.",
                throwable = t)
        }
    }

    override suspend fun reissuePageview(
        pageview: Pageview,
        sessionId: String,
        timestamp: Date
    ): Pageview? {
        try {
            // Only pageviews created through this bridge have a key. Any other pageview gets null
            // without contacting the framework.
            val key = pageviewStore.keyOf(pageview) ?: return null
            // The framework answers with the key of the pageview it re-tracked. Any reply that is
            // not a String, including null, yields null.
            val reissuedKey = invokeOnBridge("reissuePageview", mapOf(
                "pageviewKey" to key,
                "sessionId" to sessionId,
                "javascriptEpochTimestamp" to timestamp.time
            )) as? String ?: return null
            // The new key has to be in the store already; in this class the store is filled only
            // by trackPageview. An unknown key gives a trace message and a null result.
            val reissuedPageview = pageviewStore.get(reissuedKey)
            if (reissuedPageview == null) {
                pipelineLogger.trace("Runtime bridge returned an unknown pageview key from reissuePageview.")
            }
            return reissuedPageview
        } catch (t: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while attempting to reissue a pageview.",
                throwable = t)
        }
        // Reached only when an error was caught above.
        return null
    }

    // endregion

    // region Implemented methods and properties

    // region Recording Control

    /**
     * Calls [Heap.startRecording].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun startRecording(arguments: Map<Any, Any?>): Any? {
        // The environment id is required, while options may be absent. Both are read before
        // Heap.startRecording runs, together with the Context captured at construction.
        val environmentId = getRequiredString(
                arguments,
                "environmentId",
                "HeapBridgeSupport.startRecording received an invalid environmentId " +
                        "and will not complete the bridged method call.",
                pipelineLogger
        )
        val options = getOptionalOptions(
                arguments,
                pipelineLogger
        )
        Heap.startRecording(context, environmentId, options)
        return null
    }

    /**
     * Calls [Heap.stopRecording].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun stopRecording(arguments: Map<Any, Any?>): Any? {
        // deleteUser defaults to false when the framework leaves it out.
        Heap.stopRecording(
                getOptionalBoolean(
                        arguments,
                        "deleteUser",
                        false
                )
        )
        return null
    }

    // endregion

    // region Tracking

    /**
     * Calls [Heap.track].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun track(arguments: Map<Any, Any?>): Any? {
        // Kotlin evaluates the five arguments in order before Heap.track runs. The pageview
        // argument is resolved from pageviewStore by the key the framework supplies.
        Heap.track(
                getRequiredString(
                        arguments,
                        "event",
                        "HeapBridgeSupport.track received an invalid event name " +
                                "will not complete the bridged method call.",
                        pipelineLogger
                ),
                getOptionalPropertyMap(
                        arguments,
                        "properties",
                        "HeapBridgeSupport.track received invalid properties " +
                                "and will not complete the bridged method call.",
                        pipelineLogger
                ),
                getOptionalTimestamp(
                        arguments,
                        "track",
                        pipelineLogger
                ),
                getOptionalSourceLibrary(
                        arguments,
                        "track",
                        pipelineLogger
                ),
                getOptionalPageview(
                        arguments,
                        "track",
                        pageviewStore,
                        pipelineLogger
                )
        )
        return null
    }

    /**
     * Calls [Heap.trackPageview].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun trackPageview(arguments: Map<Any, Any?>): Map<String, Any?> {
        // A fresh random key for each call. It is passed into Heap.trackPageview as
        // bridgedPageviewKey and also used for the store entry, so the SDK and the framework refer
        // to the pageview by the same key.
        val key = UUID.randomUUID().toString()
        val properties = getPageviewProperties(
                arguments,
                "trackPageview",
                pipelineLogger
        )
        val timestamp = getOptionalTimestamp(
                arguments,
                "trackPageview",
                pipelineLogger
        )
        val sourceLibrary = getOptionalSourceLibrary(
                arguments,
                "track",
                pipelineLogger
        )
        val deadKeys = getOptionalListOfStrings(
                arguments,
                "deadKeys",
                "HeapBridgeSupport.trackPageview received an invalid list of dead keys " +
                        "and will not complete the bridged method call.",
                pipelineLogger
        )
        // Dead keys are removed before tracking, so their removal is reported even when no
        // pageview is created.
        val removeDeadKeysResult = pageviewStore.remove(deadKeys)
        // A null from Heap.trackPageview means no pageview was made. The reply then carries only
        // removedKeys, with no pageviewKey or sessionId, and nothing is stored.
        val pageview = Heap.trackPageview(properties, timestamp, sourceLibrary, bridgedPageviewKey = key)
                ?: return mapOf("removedKeys" to removeDeadKeysResult)
        // Adding the new entry can also remove expired ones, and the store returns what it
        // dropped. The reply's removedKeys joins both results: dead key "a" plus expired key "b"
        // gives "a" and "b", and the framework can discard both.
        val removeExpiredKeysResult = pageviewStore.add(pageview, key)
        return mapOf(
                "pageviewKey" to key,
                "sessionId" to pageview.sessionId,
                "removedKeys" to removeDeadKeysResult + removeExpiredKeysResult
        )
    }

    /**
     * Calls [Heap.trackInteraction].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun trackInteraction(arguments: Map<Any, Any?>): Any? {
        // Destructures the interaction into a standard type and a custom type; the branch below
        // picks one of them.
        val (type, customType) = getRequiredInteraction(
                arguments,
                "trackInteraction",
                pipelineLogger
        )
        val nodes = getRequiredInteractionNodes(
                arguments,
                "trackInteraction",
                pipelineLogger
        )
        val callbackName = getOptionalString(
                arguments,
                "callbackName",
                "HeapBridgeSupport.trackInteraction received an invalid callback name " +
                "and will not complete the bridged method call.",
                pipelineLogger)
        val timestamp = getOptionalTimestamp(
                arguments,
                "trackInteraction",
                pipelineLogger
        )
        val sourceLibrary = getOptionalSourceLibrary(
                arguments,
                "trackInteraction",
                pipelineLogger
        )
        val pageview = getOptionalPageview(
                arguments,
                "trackInteraction",
                pageviewStore,
                pipelineLogger
        )
        val sourceProperties = getOptionalPropertyMap(
                arguments,
                "sourceProperties",
                "HeapBridgeSupport.trackInteraction received invalid source properties " +
                "and will not complete the bridged method call",
                pipelineLogger
        )
        // The standard type wins when present; otherwise the custom type is used. Each branch
        // calls the Heap.trackInteraction overload that matches that argument's static type, with
        // all other arguments identical.
        if (type != null) {
            Heap.trackInteraction(
                    type,
                    nodes,
                    callbackName,
                    timestamp,
                    sourceLibrary,
                    pageview,
                    sourceProperties = sourceProperties
            )
        } else {
            Heap.trackInteraction(
                    customType,
                    nodes,
                    callbackName,
                    timestamp,
                    sourceLibrary,
                    pageview,
                    sourceProperties = sourceProperties
            )
        }
        return null
    }

    // endregion

    // region Identity Management

    /**
     * Calls [Heap.identify].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun identify(arguments: Map<Any, Any?>): Any? {
        // The identity is required; it is read before Heap.identify is called.
        Heap.identify(
                getRequiredString(arguments,
                        "identity",
                        "HeapBridgeSupport.identify received an invalid identity " +
                                "and will not complete the bridged method call.",
                        pipelineLogger
                )
        )
        return null
    }

    /**
     * Calls [Heap.resetIdentity].
     */
    private fun resetIdentity(): Any? {
        Heap.resetIdentity()
        return null
    }

    // endregion

    // region Properties

    /**
     * Calls [Heap.addUserProperties].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun addUserProperties(arguments: Map<Any, Any?>): Any? {
        // The property map is optional and goes straight to Heap.addUserProperties.
        Heap.addUserProperties(
                getOptionalPropertyMap(
                        arguments,
                        "properties",
                        "HeapBridgeSupport.addUserProperties received invalid properties " +
                                "and will not complete the bridged method call.",
                        pipelineLogger
                )
        )
        return null
    }

    /**
     * Calls [Heap.addEventProperties].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun addEventProperties(arguments: Map<Any, Any?>): Any? {
        // Same shape as addUserProperties, but the properties are applied to events rather than
        // the user.
        Heap.addEventProperties(
                getOptionalPropertyMap(
                        arguments,
                        "properties",
                        "HeapBridgeSupport.addEventProperties received invalid properties " +
                                "and will not complete the bridged method call.",
                        pipelineLogger
                )
        )
        return null
    }

    /**
     * Calls [Heap.removeEventProperty].
     *
     * @param arguments Arguments from a published Heap API call.
     */
    private fun removeEventProperty(arguments: Map<Any, Any?>): Any? {
        // The property name is required; it is read before Heap.removeEventProperty is called.
        Heap.removeEventProperty(
                getRequiredString(
                        arguments,
                        "name",
                        "HeapBridgeSupport.removeEventProperty received an invalid property name " +
                                "and will not complete the bridged method call.",
                        pipelineLogger
                )
        )
        return null
    }

    /**
     * Calls [Heap.clearEventProperties].
     */
    private fun clearEventProperties(): Any? {
        Heap.clearEventProperties()
        return null
    }

    // endregion

    // region Getters

    /**
     * Gets [Heap.environmentId].
     */
    private fun environmentId(): Any? = Heap.getEnvironmentId()

    /**
     * Gets [Heap.userId].
     */
    private fun userId(): Any? = Heap.getUserId()

    /**
     * Gets [Heap.identity].
     */
    private fun identity(): Any? = Heap.getIdentity()

    /**
     * Gets [Heap.sessionId].
     */
    private fun sessionId(): Any? = Heap.getSessionId()

    /**
     * Calls [Heap.fetchSessionId].
     */
    private fun fetchSessionId(): Any? = Heap.fetchSessionId()

    // endregion

    // endregion

    // region Logging

    private object SupportLogger {
        // Reads the level, then the message, then the optional source, and forwards them to the
        // HeapLogger call of that level. A level of NONE matches the empty branch and logs
        // nothing.
        fun log(arguments: Map<Any, Any?>, pipelineLogger: PipelineLogger) : Any? {
            val logLevel = getRequiredLogLevel(arguments, "heapLogger_log", pipelineLogger)
            val message = getRequiredString(arguments, "message",
                    "HeapBridgeSupport.heapLogger_log received an invalid message " +
                            "and will not complete the bridged method call.",
                    pipelineLogger)
            val source = getOptionalString(arguments, "source",
                    "HeapBridgeSupport.heapLogger_log received an invalid message " +
                            "and will not complete the bridged method call.",
                    pipelineLogger)
            when(logLevel) {
                LogLevel.ERROR -> HeapLogger.error(message, source)
                LogLevel.WARN -> HeapLogger.warn(message, source)
                LogLevel.INFO -> HeapLogger.info(message, source)
                LogLevel.DEBUG -> HeapLogger.debug(message, source)
                LogLevel.TRACE -> HeapLogger.trace(message, source)
                else -> {}
            }
            return null
        }
        // Lists every LogLevel, so the when needs no else, and adding a level stops compilation
        // until it is mapped here. The default argument reports the current level for
        // heapLogger_logLevel, while printLog passes in each message's own level.
        fun logLevel(logLevel: LogLevel = HeapLogger.logLevel) = when(logLevel) {
            LogLevel.ERROR -> "error"
            LogLevel.WARN -> "warn"
            LogLevel.INFO -> "info"
            LogLevel.DEBUG -> "debug"
            LogLevel.TRACE -> "trace"
            LogLevel.NONE -> "none"
        }
        // Sets the global HeapLogger level, so it changes all Heap logging, not only bridged
        // messages.
        fun setLogLevel(arguments: Map<Any, Any?>, pipelineLogger: PipelineLogger) : Any? {
            HeapLogger.logLevel =
                getRequiredLogLevel(arguments, "heapLogger_log", pipelineLogger)
            return null
        }
    }

    /**
     * HeapLogger calls this once attachLogChannel has installed this bridge as its channel. A
     * throwable's toString is appended after a blank line, so "failed" with an IOException becomes
     * "failed\n\njava.io.IOException". The message goes out without a callbackId, so no reply is
     * awaited, and with no delegate it is dropped.
     */
    override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
        val message = if (throwable != null) "$message\n\n$throwable" else message
        val args = mutableMapOf("logLevel" to SupportLogger.logLevel(logLevel),
            "message" to message)
        if (source != null) {
            args["source"] = source
        }
        delegate?.sendInvocation("heapLogger_log", args)
    }

    // endregion
}
