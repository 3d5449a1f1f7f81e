/*
 * Bridges schema fetching and caching between JavaScript and native Android code. fetchSchema
 * sends a conditional GET with the cached ETag, merges identical concurrent calls through the
 * coalescer, and turns the HTTP outcome into a map via buildFetchResult. A 200 body is written
 * into the shared cache, and a 304 is answered from it. Errors do not reject the promise: every
 * promise resolved here gets a map whose statusCode is -1 and whose errorType and errorMessage
 * describe the failure. Synchronous methods and background refresh work on the same cache
 * instance.
 */
package com.belvirex.turboschema

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule

@ReactModule(name = TurboSchemaModule.NAME)
class TurboSchemaModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), TurboModule {

    companion object {
        const val NAME = "TurboSchemaModule"
    }

    /**
     * The HTTP client and cache are handed to the background refresher, so scheduled refreshes and
     * calls from JavaScript read and write the same cached schema and ETag.
     */
    private val httpClient = AndroidSchemaHttpClient()
    private val cache = AndroidSchemaCache(reactContext.cacheDir)
    private val backgroundRefresh = AndroidBackgroundRefresh(httpClient, cache)
    /**
     * Used only by fetchSchema, keyed on URL, language and app version.
     */
    private val coalescer = SchemaFetchCoalescer()

    override fun getName(): String = NAME

    /**
     * Gives JavaScript the cache contents as they stand when React Native asks for the module's
     * constants, so a schema can be shown before any fetch completes.
     */
    override fun getConstants(): Map<String, Any?> {
        return mapOf(
            "cachedSchemaJson" to cache.getSchema(),
            "cachedEtag" to cache.getEtag()
        )
    }

    /**
     * Custom headers are copied first, and then the fixed headers overwrite any custom entry with
     * the same name. For example, a custom "x-language: fr" with language "en" is sent as "en".
     * Custom entries whose getString yields null are dropped.
     */
    private fun buildHeaders(language: String, appVersion: String, customHeaders: ReadableMap?): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()

        customHeaders?.let {
            val iterator = it.keySetIterator()
            while (iterator.hasNextKey()) {
                val key = iterator.nextKey()
                val value = it.getString(key)
                if (value != null) {
                    headers[key] = value
                }
            }
        }

        headers["x-language"] = language
        headers["x-app-version"] = appVersion
        headers["Cache-Control"] = "no-cache"

        return headers
    }

    /**
     * Writes the same four keys as putCacheWriteFailure, so JavaScript always sees one result
     * shape. A free-bytes value of -1 means no write failure was reported.
     */
    private fun putNoCacheWriteFailure(result: WritableNativeMap) {
        result.putBoolean("cacheWriteFailed", false)
        result.putNull("cacheWriteReason")
        result.putDouble("cacheWriteFreeBytes", -1.0)
        result.putNull("cacheWriteError")
    }

    private fun putCacheWriteFailure(result: WritableNativeMap, failure: SchemaWriteFailure) {
        result.putBoolean("cacheWriteFailed", true)
        result.putString("cacheWriteReason", failure.reason.name)
        result.putDouble("cacheWriteFreeBytes", failure.freeBytes.toDouble())
        result.putString("cacheWriteError", failure.detail)
    }

    /**
     * Produces one of three shapes: a failure with statusCode -1 and an errorType, a 200 or 304
     * carrying schema JSON, or any other status with the raw body passed through.
     */
    private fun buildFetchResult(
        httpResult: HttpResult?,
        error: Exception?
    ): WritableNativeMap {
        val result = WritableNativeMap()

        if (error != null || httpResult == null) {
            result.putString("json", "")
            result.putInt("statusCode", -1)
            result.putNull("etag")
            result.putBoolean("fromCache", false)
            putNoCacheWriteFailure(result)
            // Uses the exception's simple class name, for example "IOException". It falls back to
            // the JVM name when simpleName is null, as it is for anonymous classes.
            val errorType = error?.let { it::class.simpleName ?: it.javaClass.name ?: "UnknownError" } ?: "UnknownError"
            result.putString("errorType", errorType)
            result.putString("errorMessage", error?.message ?: "")
            return result
        }

        when (httpResult.statusCode) {
            200 -> {
                if (httpResult.body.isEmpty()) {
                    // A 200 response without a body is reported as an error.
                    result.putString("json", "")
                    result.putInt("statusCode", -1)
                    result.putNull("etag")
                    result.putBoolean("fromCache", false)
                    putNoCacheWriteFailure(result)
                    result.putString("errorType", "EmptyBody")
                    result.putString("errorMessage", "Schema endpoint returned 200 with empty body")
                    return result
                }
                // Reads exactly the key "etag" from the response headers, so a header map with
                // other key casing yields a null ETag here.
                val etag = httpResult.headers["etag"]
                // The cache is written before the map is built. A failed write does not fail the
                // fetch: the body is still returned, with the cacheWrite fields describing the
                // failure.
                val writeFailure = cache.setSchema(httpResult.body, etag)
                result.putString("json", httpResult.body)
                result.putInt("statusCode", 200)
                result.putString("etag", etag)
                result.putBoolean("fromCache", false)
                if (writeFailure != null) {
                    putCacheWriteFailure(result, writeFailure)
                } else {
                    putNoCacheWriteFailure(result)
                }
                result.putNull("errorType")
                result.putNull("errorMessage")
            }
            304 -> {
                // A 304 carries no usable body, so the JSON comes from the cache. If the cache was
                // cleared after the request went out, json falls back to "".
                val cachedSchema = cache.getSchema()
                val cachedEtag = cache.getEtag()
                result.putString("json", cachedSchema ?: "")
                result.putInt("statusCode", 304)
                result.putString("etag", cachedEtag)
                result.putBoolean("fromCache", true)
                putNoCacheWriteFailure(result)
                result.putNull("errorType")
                result.putNull("errorMessage")
            }
            else -> {
                // Other statuses, such as 404 or 500, leave the cache untouched and carry null
                // errorType, so callers must check statusCode to detect them.
                result.putString("json", httpResult.body)
                result.putInt("statusCode", httpResult.statusCode)
                result.putNull("etag")
                result.putBoolean("fromCache", false)
                putNoCacheWriteFailure(result)
                result.putNull("errorType")
                result.putNull("errorMessage")
            }
        }

        return result
    }

    @ReactMethod
    fun fetchSchema(
        baseUrl: String,
        appId: String,
        language: String,
        appVersion: String,
        customHeaders: ReadableMap,
        promise: Promise
    ) {
        val fullUrl = "$baseUrl/$appId"
        // Custom headers are not part of the key, so calls that differ only in custom headers
        // share one request and one outcome.
        val coalesceKey = "$fullUrl|$language|$appVersion"

        coalescer.coalesce(coalesceKey, { finish ->
            Thread {
                try {
                    val headers = buildHeaders(language, appVersion, customHeaders)
                    val cachedEtag = cache.getEtag()
                    val cachedSchema = cache.getSchema()
                    // If-None-Match is sent only when both a schema and an ETag are cached.
                    // Without a stored schema, a 304 reply would leave buildFetchResult nothing to
                    // serve.
                    if (!cachedSchema.isNullOrEmpty() && !cachedEtag.isNullOrEmpty()) {
                        headers["If-None-Match"] = cachedEtag
                    }
                    val result = httpClient.get(fullUrl, headers)
                    finish(result, null)
                } catch (e: Exception) {
                    finish(null, e)
                }
            }.start()
        }, { httpResult, error ->
            val result = buildFetchResult(httpResult, error)
            promise.resolve(result)
        })
    }

    @ReactMethod
    fun forceRefreshSchema(
        baseUrl: String,
        appId: String,
        language: String,
        appVersion: String,
        customHeaders: ReadableMap,
        promise: Promise
    ) {
        // Skips the coalescer and sends no If-None-Match, yet a 200 reply still replaces the
        // cached schema through buildFetchResult.
        Thread {
            try {
                val fullUrl = "$baseUrl/$appId"
                val headers = buildHeaders(language, appVersion, customHeaders)
                val httpResult = httpClient.get(fullUrl, headers)
                val result = buildFetchResult(httpResult, null)
                promise.resolve(result)
            } catch (e: Exception) {
                val result = buildFetchResult(null, e)
                promise.resolve(result)
            }
        }.start()
    }

    @ReactMethod
    fun fetchPreviewSchema(
        baseUrl: String,
        appId: String,
        language: String,
        appVersion: String,
        oldLayoutId: String,
        newLayoutId: String,
        customHeaders: ReadableMap,
        promise: Promise
    ) {
        Thread {
            try {
                // The preview request adds the layout IDs as query parameters, and its result is
                // never written to the cache.
                val fullUrl =
                    "$baseUrl/$appId?oldLayoutId=$oldLayoutId&newLayoutId=$newLayoutId&previewLayoutSwap=true"
                val headers = buildHeaders(language, appVersion, customHeaders)
                val httpResult = httpClient.get(fullUrl, headers)

                val resultMap = WritableNativeMap()
                // Same empty-body check as in buildFetchResult.
                if (httpResult.statusCode == 200 && httpResult.body.isEmpty()) {
                    resultMap.putNull("json")
                    resultMap.putInt("statusCode", -1)
                    resultMap.putString("errorType", "EmptyBody")
                    resultMap.putString("errorMessage", "Preview schema endpoint returned 200 with empty body")
                } else {
                    resultMap.putString("json", httpResult.body)
                    resultMap.putInt("statusCode", httpResult.statusCode)
                    resultMap.putNull("errorType")
                    resultMap.putNull("errorMessage")
                }
                promise.resolve(resultMap)
            } catch (e: Exception) {
                val resultMap = WritableNativeMap()
                resultMap.putNull("json")
                resultMap.putInt("statusCode", -1)
                // Same naming rule as buildFetchResult, without the "UnknownError" fallback.
                resultMap.putString("errorType", e::class.simpleName ?: e.javaClass.name)
                resultMap.putString("errorMessage", e.message ?: "")
                promise.resolve(resultMap)
            }
        }.start()
    }

    /**
     * Blocking synchronous methods run on the JavaScript thread, so each cache call here stalls
     * JavaScript until it returns.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getCachedSchema(): String? {
        return cache.getSchema()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun setCachedSchema(json: String, etag: String?): WritableNativeMap {
        val result = WritableNativeMap()
        val writeFailure = cache.setSchema(json, etag)
        if (writeFailure != null) {
            putCacheWriteFailure(result, writeFailure)
        } else {
            putNoCacheWriteFailure(result)
        }
        return result
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun clearCache() {
        cache.clear()
    }

    @ReactMethod
    fun scheduleBackgroundRefresh(
        baseUrl: String,
        appId: String,
        language: String,
        appVersion: String,
        intervalMinutes: Double,
        customHeaders: ReadableMap
    ) {
        // Copies custom headers in the same way as buildHeaders, but without the fixed x-language,
        // x-app-version and Cache-Control entries.
        val headers = mutableMapOf<String, String>()
        val iterator = customHeaders.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            customHeaders.getString(key)?.let { headers[key] = it }
        }

        // The interval is truncated toward zero, so 15.9 minutes becomes 15.
        backgroundRefresh.createConfig(baseUrl, appId, language, appVersion, intervalMinutes.toInt(), headers)
    }

    @ReactMethod
    fun cancelBackgroundRefresh() {
        // Stops the schedule set up by scheduleBackgroundRefresh; the cache is left as it is.
        backgroundRefresh.cancel()
    }
}
