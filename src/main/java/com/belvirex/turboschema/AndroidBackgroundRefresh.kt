/*
 * Runs conditional GETs of baseUrl/appId on a dedicated handler thread and keeps any new schema
 * body in the cache with its ETag. createConfig, cancel and the running task share this object's
 * lock, so only the runnable currently stored in refresh reposts itself; one replaced or cancelled
 * mid-run finishes its fetch and stops.
 */
package com.belvirex.turboschema

import android.os.Handler
import android.os.HandlerThread

/**
 * Refreshes the cached schema on a background looper: once at once, then every intervalMinutes,
 * until cancel or the next createConfig.
 */
class AndroidBackgroundRefresh(
    private val httpClient: AndroidSchemaHttpClient,
    private val cache: AndroidSchemaCache
) {

    /**
     * Lazy, so the thread starts only when a refresh is first posted.
     */
    private val handler by lazy {
        Handler(HandlerThread("TurboSchemaBackgroundRefresh").apply { start() }.looper)
    }
    private var refresh: Runnable? = null

    @Synchronized
    fun createConfig(
        baseUrl: String,
        appId: String,
        language: String,
        appVersion: String,
        intervalMinutes: Int,
        headers: Map<String, String>
    ) {
        cancel()
        if (intervalMinutes <= 0) return
        val url = "$baseUrl/$appId"
        val requestHeaders = headers + mapOf("x-language" to language, "x-app-version" to appVersion)
        val run = object : Runnable {
            override fun run() {
                refreshOnce(url, requestHeaders)
                synchronized(this@AndroidBackgroundRefresh) {
                    // An interval of 15 gives 900,000 ms; the Long literal keeps large intervals
                    // from overflowing Int.
                    if (refresh === this) handler.postDelayed(this, intervalMinutes * 60_000L)
                }
            }
        }
        refresh = run
        handler.post(run)
    }

    @Synchronized
    fun cancel() {
        refresh?.let { handler.removeCallbacks(it) }
        refresh = null
    }

    private fun refreshOnce(url: String, headers: Map<String, String>) {
        try {
            val request = headers.toMutableMap()
            val cachedEtag = cache.getEtag()
            // The ETag is offered only beside a non-empty cached schema, so with nothing cached
            // the server is asked for a full body.
            if (!cache.getSchema().isNullOrEmpty() && !cachedEtag.isNullOrEmpty()) {
                request["If-None-Match"] = cachedEtag
            }
            val result = httpClient.get(url, request)
            if (result.statusCode == 200 && result.body.isNotEmpty()) {
                cache.setSchema(result.body, result.headers["etag"])
            }
        } catch (e: Exception) {
            // A failed refresh keeps the cached schema; the next run tries again.
        }
    }
}
