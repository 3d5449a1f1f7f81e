/*
 * Runs the schema module under Robolectric against a local HTTP server that records each request's
 * path and selected headers and answers with a status, body and optional ETag that a test can
 * replace through answer. Each test gets a new server, context and module from setUp, and tearDown
 * stops the server. Tests reach the module's methods through promises, which call turns into the
 * resolved map, and read the cache back through getCachedSchema and getConstants to check what
 * each fetch left behind.
 */
package com.belvirex.turboschema

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TurboSchemaModuleTest {

    private class Request(val uri: String, val headers: Map<String, String?>)

    /**
     * The server's thread adds entries while the test thread reads them, so the list must tolerate
     * both.
     */
    private val requests = CopyOnWriteArrayList<Request>()
    /** Answers each request: status, body, ETag. */
    private var answer: (HttpExchange) -> Triple<Int, String, String?> = { Triple(200, "{\"v\":1}", "\"e1\"") }
    private lateinit var server: HttpServer
    private lateinit var baseUrl: String
    private lateinit var cacheDir: File
    private lateinit var module: TurboSchemaModule
    /**
     * Sent with every fetch; the module's own language argument wins, as the first test expects
     * x-language "en", not "xx".
     */
    private val headers = WritableNativeMap().apply { putString("x-client", "test"); putString("x-language", "xx") }

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add(Request(exchange.requestURI.toString(),
                listOf("x-client", "x-language", "x-app-version", "Cache-Control", "If-None-Match")
                    .associateWith { exchange.requestHeaders.getFirst(it) }))
            val (status, body, etag) = answer(exchange)
            etag?.let { exchange.responseHeaders.add("ETag", it) }
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which suits the empty 304;
            // otherwise the exact length is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        cacheDir = context.cacheDir
        module = TurboSchemaPackage().createNativeModules(context).single() as TurboSchemaModule
    }

    @After
    fun tearDown() = server.stop(0)

    private fun call(method: (Promise) -> Unit): Map<String, Any?> {
        val result = CompletableFuture<Any?>()
        // The promise completes the future with whatever the module resolves; get gives up after
        // ten seconds and the cast fails on anything but a map.
        method(Promise { result.complete(it) })
        @Suppress("UNCHECKED_CAST")
        return (result.get(10, TimeUnit.SECONDS) as WritableNativeMap).toHashMap()
    }

    private fun fetch() = call { module.fetchSchema(baseUrl, "app1", "en", "2.0", headers, it) }

    @Test
    fun fetchSchemaCachesA200AndAnswersA304FromTheCache() {
        val first = fetch()
        assertEquals(200, first["statusCode"])
        assertEquals("{\"v\":1}", first["json"])
        assertEquals("\"e1\"", first["etag"])
        assertEquals(false, first["fromCache"])
        assertEquals(false, first["cacheWriteFailed"])
        val sent = requests.single()
        assertEquals("/app1", sent.uri)
        assertEquals("test", sent.headers["x-client"])
        assertEquals("en", sent.headers["x-language"])
        assertEquals("2.0", sent.headers["x-app-version"])
        // A first fetch with an empty cache asks past caches and sends no If-None-Match.
        assertEquals("no-cache", sent.headers["Cache-Control"])
        assertNull(sent.headers["If-None-Match"])

        // The 304 carries no body, so the JSON expected next can only come from what the 200
        // cached.
        answer = { Triple(304, "", null) }
        val second = fetch()
        // The ETag stored from the first answer returns as If-None-Match.
        assertEquals("\"e1\"", requests[1].headers["If-None-Match"])
        assertEquals(304, second["statusCode"])
        assertEquals("{\"v\":1}", second["json"])
        assertEquals("\"e1\"", second["etag"])
        assertEquals(true, second["fromCache"])
    }

    @Test
    fun fetchSchemaReportsEmptyBodiesFailuresAndOtherStatuses() {
        module.setCachedSchema("{\"old\":true}", "\"old\"")
        // A 200 with an empty body counts as an error with status -1.
        answer = { Triple(200, "", "\"e2\"") }
        val empty = fetch()
        assertEquals(-1, empty["statusCode"])
        assertEquals("EmptyBody", empty["errorType"])

        // A 503 passes through with its body and no errorType, and the cached schema is left as
        // seeded.
        answer = { Triple(503, "busy", null) }
        val unavailable = fetch()
        assertEquals(503, unavailable["statusCode"])
        assertEquals("busy", unavailable["json"])
        assertNull(unavailable["errorType"])
        assertEquals("{\"old\":true}", module.getCachedSchema())

        // With the server gone the connection is refused, and errorType names that failure; the
        // cache again stays as seeded.
        server.stop(0)
        val failed = fetch()
        assertEquals(-1, failed["statusCode"])
        assertEquals("ConnectException", failed["errorType"])
        assertEquals("{\"old\":true}", module.getCachedSchema())
    }

    @Test
    fun concurrentFetchesForOneKeyShareOneRequest() {
        val release = CountDownLatch(1)
        // Each request waits on the latch, so the reply comes only after all three fetches have
        // been made.
        answer = { release.await(10, TimeUnit.SECONDS); Triple(200, "{\"v\":2}", null) }
        val results = (1..3).map {
            CompletableFuture<Any?>().also { result ->
                module.fetchSchema(baseUrl, "app1", "en", "2.0", headers, Promise { value -> result.complete(value) })
            }
        }
        release.countDown()
        results.forEach { assertEquals(200, (it.get(10, TimeUnit.SECONDS) as WritableNativeMap).toHashMap()["statusCode"]) }
        // Three resolved promises from one server request show the later fetches joined the first.
        assertEquals(1, requests.size)
    }

    @Test
    fun aFailedCacheWriteIsReportedAndTheBodyStillReturned() {
        // A directory where the cache file goes makes the write fail while the download itself
        // succeeds.
        File(cacheDir, "turbo_schema.json").mkdirs()
        val result = fetch()
        assertEquals(200, result["statusCode"])
        assertEquals("{\"v\":1}", result["json"])
        assertEquals(true, result["cacheWriteFailed"])
        assertEquals("WriteError", result["cacheWriteReason"])
        assertTrue(result["cacheWriteFreeBytes"] as Double >= 0)
        assertTrue((result["cacheWriteError"] as String).isNotEmpty())
        assertNull(module.getCachedSchema())
    }

    @Test
    fun forceRefreshSchemaSkipsIfNoneMatchAndOverwritesTheCache() {
        module.setCachedSchema("{\"old\":true}", "\"old\"")
        val result = call { module.forceRefreshSchema(baseUrl, "app1", "en", "2.0", headers, it) }
        // The seeded ETag is not sent, and the new body and ETag replace the seeded ones.
        assertNull(requests.single().headers["If-None-Match"])
        assertEquals(200, result["statusCode"])
        assertEquals("{\"v\":1}", module.getCachedSchema())
        assertEquals("\"e1\"", module.getConstants()["cachedEtag"])
    }

    @Test
    fun fetchPreviewSchemaSendsTheLayoutSwapAndCachesNothing() {
        val result = call { module.fetchPreviewSchema(baseUrl, "app1", "en", "2.0", "L1", "L2", headers, it) }
        assertEquals("/app1?oldLayoutId=L1&newLayoutId=L2&previewLayoutSwap=true", requests.single().uri)
        assertEquals(200, result["statusCode"])
        assertEquals("{\"v\":1}", result["json"])
        assertNull(module.getCachedSchema())
    }

    @Test
    fun cachedSchemaIsSetReadClearedAndShownInTheConstants() {
        module.setCachedSchema("{\"a\":1}", "\"x\"")
        assertEquals("{\"a\":1}", module.getCachedSchema())
        assertEquals(mapOf("cachedSchemaJson" to "{\"a\":1}", "cachedEtag" to "\"x\""), module.getConstants())
        // A null ETag clears cachedEtag while the schema stays; clearCache then empties both.
        module.setCachedSchema("{\"b\":2}", null)
        assertNull(module.getConstants()["cachedEtag"])
        module.clearCache()
        assertEquals(mapOf("cachedSchemaJson" to null, "cachedEtag" to null), module.getConstants())
    }

    @Test
    fun backgroundRefreshRunsAtOnceThenEachIntervalUntilCancelled() {
        // The interval 15.0 lines up with the 15 minutes the looper is advanced before a second
        // request is expected.
        module.scheduleBackgroundRefresh(baseUrl, "app1", "de", "3.0", 15.0, headers)
        val looper = refreshLooper()
        // The first refresh runs as soon as the refresh looper idles, before any time passes.
        shadowOf(looper).idle()
        assertEquals("{\"v\":1}", module.getCachedSchema())
        assertEquals("de", requests.single().headers["x-language"])
        assertEquals("test", requests.single().headers["x-client"])

        shadowOf(looper).idleFor(Duration.ofMinutes(15))
        assertEquals(2, requests.size)
        // The second refresh sends the ETag that the first one cached.
        assertEquals("\"e1\"", requests[1].headers["If-None-Match"])

        module.cancelBackgroundRefresh()
        // Sixty more minutes, four intervals, bring no further request after cancelling.
        shadowOf(looper).idleFor(Duration.ofMinutes(60))
        assertEquals(2, requests.size)
    }

    /**
     * single fails unless exactly one looper thread has this name.
     */
    private fun refreshLooper(): Looper =
        ShadowLooper.getAllLoopers().single { it.thread.name == "TurboSchemaBackgroundRefresh" }
}
