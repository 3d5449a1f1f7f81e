/*
 * Reads handleInvocation's arguments. A required argument that is missing or of the wrong type,
 * and an optional one of the wrong type, log the caller's message and raise
 * InvalidParametersException; an absent optional one gives null or its default.
 */
package io.heap.core.support

import io.heap.core.Options
import io.heap.core.api.plugin.model.InteractionNode
import io.heap.core.api.plugin.model.InteractionType
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.logs.LogLevel
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

/**
 * Returns Nothing, so it can follow ?: or as? and the expression keeps its type; the message goes
 * to the logger at debug level, and with a null logger it travels only in the exception.
 */
private fun invalid(message: String, pipelineLogger: PipelineLogger?): Nothing {
    pipelineLogger?.debug(message)
    throw InvalidParametersException(message)
}

private inline fun <reified T> getOptional(
    arguments: Map<*, *>,
    key: String,
    message: String,
    pipelineLogger: PipelineLogger?
): T? {
    // A key mapped to null is treated exactly like a missing key.
    val value = arguments[key] ?: return null
    // The reified as? checks only the outer class, so Map<*, *> and List<*> leave keys and
    // elements to the readers below; a value 5 read as String fails.
    return value as? T ?: invalid(message, pipelineLogger)
}

/**
 * A present value of the wrong type already fails inside getOptional, so this second invalid is
 * reached only for a missing or null value.
 */
private inline fun <reified T> getRequired(
    arguments: Map<*, *>,
    key: String,
    message: String,
    pipelineLogger: PipelineLogger?
): T = getOptional<T>(arguments, key, message, pipelineLogger) ?: invalid(message, pipelineLogger)

/**
 * invalidMessage("track", "an invalid timestamp") gives "HeapBridgeSupport.track received an
 * invalid timestamp and will not complete the bridged method call."
 */
private fun invalidMessage(method: String, what: String) =
    "HeapBridgeSupport.$method received $what and will not complete the bridged method call."

internal fun getRequiredString(
    arguments: Map<Any, Any?>,
    key: String,
    message: String,
    pipelineLogger: PipelineLogger
): String = getRequired(arguments, key, message, pipelineLogger)

internal fun getOptionalString(
    arguments: Map<Any, Any?>,
    key: String,
    message: String,
    pipelineLogger: PipelineLogger
): String? = getOptional(arguments, key, message, pipelineLogger)

/**
 * No logger is passed, so a wrong type raises without logging, and the message names the key
 * rather than a method.
 */
internal fun getOptionalBoolean(arguments: Map<Any, Any?>, key: String, default: Boolean): Boolean =
    getOptional(arguments, key, "HeapBridgeSupport received an invalid $key.", null) ?: default

/** A map with string keys; its values go into the message as they are. */
internal fun getOptionalPropertyMap(
    arguments: Map<*, *>,
    key: String,
    message: String,
    pipelineLogger: PipelineLogger
): Map<String, Any?>? {
    val map = getOptional<Map<*, *>>(arguments, key, message, pipelineLogger) ?: return null
    // One non-String key, as in mapOf(1 to "a"), rejects the whole map; values are not checked and
    // may be nested maps or lists.
    if (map.keys.any { it !is String }) invalid(message, pipelineLogger)
    // The cast checks nothing at run time; it relies on the key check above.
    @Suppress("UNCHECKED_CAST")
    return map as Map<String, Any?>
}

internal fun getOptionalListOfStrings(
    arguments: Map<Any, Any?>,
    key: String,
    message: String,
    pipelineLogger: PipelineLogger
): List<String>? {
    val list = getOptional<List<*>>(arguments, key, message, pipelineLogger) ?: return null
    // One null or non-String element, as in listOf("a", 1), fails the whole list.
    return list.map { it as? String ?: invalid(message, pipelineLogger) }
}

/** javascriptEpochTimestamp in epoch milliseconds; now when absent. */
internal fun getOptionalTimestamp(arguments: Map<Any, Any?>, method: String, pipelineLogger: PipelineLogger): Date {
    // Any Number is accepted and toLong truncates, so 5000.9 gives 5000 ms.
    val millis = getOptional<Number>(arguments, "javascriptEpochTimestamp",
        invalidMessage(method, "an invalid timestamp"), pipelineLogger) ?: return Date(System.currentTimeMillis())
    return Date(millis.toLong())
}

internal fun getOptionalSourceLibrary(
    arguments: Map<Any, Any?>,
    method: String,
    pipelineLogger: PipelineLogger
): SourceInfo? {
    val message = invalidMessage(method, "an invalid source library")
    // A present sourceLibrary needs String name, version and platform or the whole call fails;
    // properties alone may be absent and then becomes an empty map.
    val library = getOptional<Map<*, *>>(arguments, "sourceLibrary", message, pipelineLogger) ?: return null
    return SourceInfo(
        getRequired(library, "name", message, pipelineLogger),
        getRequired(library, "version", message, pipelineLogger),
        getRequired(library, "platform", message, pipelineLogger),
        getOptionalPropertyMap(library, "properties", message, pipelineLogger).orEmpty()
    )
}

/** The pageview stored under pageviewKey; an unknown key gives none. */
internal fun getOptionalPageview(
    arguments: Map<Any, Any?>,
    method: String,
    pageviewStore: BridgedPageviewStore,
    pipelineLogger: PipelineLogger
): Pageview? {
    val key = getOptional<String>(arguments, "pageviewKey", invalidMessage(method, "an invalid pageview key"),
        pipelineLogger) ?: return null
    // A well-formed key that is not stored gives null rather than an error.
    return pageviewStore.get(key)
}

/** properties: componentOrClassName, title and sourceProperties, each optional. */
internal fun getPageviewProperties(
    arguments: Map<Any, Any?>,
    method: String,
    pipelineLogger: PipelineLogger
): PageviewProperties {
    val message = invalidMessage(method, "invalid pageview properties")
    // Missing properties become an empty map, so each field below reads as absent.
    val properties = getOptionalPropertyMap(arguments, "properties", message, pipelineLogger).orEmpty()
    return PageviewProperties.Builder()
        .setComponentOrClassName(getOptional(properties, "componentOrClassName", message, pipelineLogger))
        .setTitle(getOptional(properties, "title", message, pipelineLogger))
        .setSourceProperties(getOptionalPropertyMap(properties, "sourceProperties", message, pipelineLogger).orEmpty())
        .build()
}

/** The standard kind named by interaction, if any, and the name as given for a custom kind. */
internal fun getRequiredInteraction(
    arguments: Map<Any, Any?>,
    method: String,
    pipelineLogger: PipelineLogger
): Pair<InteractionType?, String> {
    val name = getRequired<String>(arguments, "interaction", invalidMessage(method, "an invalid interaction"),
        pipelineLogger)
    // Matching ignores case: "submit" gives SUBMIT, while "hover" gives a null type; either way
    // the name is returned as it came in.
    return InteractionType.values().firstOrNull { it.name.equals(name, ignoreCase = true) } to name
}

internal fun getRequiredInteractionNodes(
    arguments: Map<Any, Any?>,
    method: String,
    pipelineLogger: PipelineLogger
): List<InteractionNode> {
    val message = invalidMessage(method, "invalid interaction nodes")
    return getRequired<List<*>>(arguments, "nodes", message, pipelineLogger).map {
        // Each element must itself be a map; a string such as "not a node" fails the call.
        // nodeName is required, the other two fields are optional.
        val node = it as? Map<*, *> ?: invalid(message, pipelineLogger)
        InteractionNode(
            getRequired(node, "nodeName", message, pipelineLogger),
            getOptional(node, "nodeText", message, pipelineLogger),
            getOptional(node, "accessibilityLabel", message, pipelineLogger)
        )
    }
}

/** logLevel as the bridge writes it: "error" to "none". */
internal fun getRequiredLogLevel(arguments: Map<Any, Any?>, method: String, pipelineLogger: PipelineLogger): LogLevel {
    val message = invalidMessage(method, "an invalid log level")
    val name = getRequired<String>(arguments, "logLevel", message, pipelineLogger)
    // Matching ignores case and covers every level; "DEBUG" gives DEBUG and an unknown name such
    // as "loud" fails.
    return LogLevel.values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: invalid(message, pipelineLogger)
}

/** options as Options.toMap writes them; each one absent keeps its default. */
internal fun getOptionalOptions(arguments: Map<Any, Any?>, pipelineLogger: PipelineLogger): Options? {
    val message = invalidMessage("startRecording", "invalid options")
    val options = getOptional<Map<*, *>>(arguments, "options", message, pipelineLogger) ?: return null
    // A default Options supplies every value that the map leaves out.
    val defaults = Options()
    // An absent flag keeps its default; a value that is not a Boolean fails.
    fun flag(key: String, default: Boolean) = getOptional(options, key, message, pipelineLogger) ?: default
    // A baseUri that URL cannot parse fails with the same message instead of a
    // MalformedURLException.
    val baseUri = getOptional<String>(options, "baseUri", message, pipelineLogger)?.let {
        try {
            URL(it)
        } catch (e: MalformedURLException) {
            invalid(message, pipelineLogger)
        }
    }
    // uploadInterval accepts any Number and is truncated to Int, so 600.0 gives 600.
    return Options(
        baseUri ?: defaults.baseUri,
        getOptional<Number>(options, "uploadInterval", message, pipelineLogger)?.toInt() ?: defaults.uploadInterval,
        flag("disableInteractionTextCapture", defaults.disableInteractionTextCapture),
        flag("disableInteractionAccessibilityLabelCapture", defaults.disableInteractionAccessibilityLabelCapture),
        flag("disablePageviewAutocapture", defaults.disablePageviewAutocapture)
    )
}
