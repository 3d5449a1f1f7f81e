/*
 * Drives HeapBridgeSupport through handleInvocation the way the framework would, against a local
 * collection API server, and checks what the Heap API then records and uploads. The delegate
 * records every outbound invocation and, when reply is set and the invocation has a callback id,
 * answers it at once through handleResult. uploaded waits for enough pending messages, forces an
 * upload and returns what the server received. tearDown stops recording with deleteUser, restores
 * the log level and clears pending messages, so state in the shared Heap object does not carry
 * into the next test.
 */
package io.heap

import collectionapi.CollectionApiServer
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.LogLevel
import io.heap.core.support.HeapBridgeSupport
import io.heap.core.support.InvalidParametersException
import io.heap.core.support.UnknownMethodException
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * io.heap.core is instrumented so its clock reads follow ShadowSystemClock, which the session
 * tests advance.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.heap.core"])
class HeapBridgeSupportTest {

    private class Invocation(val method: String, val arguments: Map<*, *>, val callbackId: String?)

    /**
     * JUnit builds a new instance per test, so each test gets its own server, support object and
     * invocation list.
     */
    private val api = CollectionApiServer().start()
    private val support = HeapBridgeSupport(RuntimeEnvironment.getApplication())
    private val invocations = CopyOnWriteArrayList<Invocation>()
    /** How the framework answers a lifecycle call; null leaves it unanswered. */
    private var reply: ((Invocation) -> Any?)? = { null }
    private val originalChannel = HeapLogger.logChannel

    init {
        support.delegate = object : HeapBridgeSupport.Delegate {
            override fun sendInvocation(method: String, arguments: Map<*, *>, callbackId: String?) {
                val invocation = Invocation(method, arguments, callbackId)
                invocations.add(invocation)
                // With reply null, calls that expect an answer stay pending; invocations without a
                // callback id are only recorded.
                val reply = reply ?: return
                callbackId?.let { support.handleResult(it, reply(invocation), null) }
            }
        }
    }

    @After
    fun tearDown() {
        support.detachListeners()
        Heap.stopRecording(deleteUser = true)
        HeapLogger.logLevel = LogLevel.INFO
        synchronized(Heap) { Heap.pending.clear() }
        api.stop()
    }

    private fun call(method: String, vararg arguments: Pair<Any, Any?>) = support.handleInvocation(method, mapOf(*arguments))

    private fun start() = call("startRecording", "environmentId" to "env2", "options" to Options(URL(api.baseUri), 600).toMap())

    private fun uploaded(count: Int): List<Map<String, Any?>> {
        // Waits until at least count messages are pending, then uploads and returns them in the
        // server's order of receipt.
        waitFor { synchronized(Heap) { Heap.pending.size } >= count }
        Heap.uploadPending()
        return api.received.map { it.message }
    }

    @Test
    fun invocationsDriveTheHeapApi() {
        start()
        assertEquals("env2", call("environmentId"))
        call("identify", "identity" to "kim")
        assertEquals("kim", call("identity"))
        assertEquals(Heap.getUserId(), call("userId"))
        assertEquals(Heap.getSessionId(), call("sessionId"))
        assertEquals(Heap.getSessionId(), call("fetchSessionId"))
        call("addEventProperties", "properties" to mapOf("a" to "1", "b" to "2"))
        call("removeEventProperty", "name" to "b")
        call("addUserProperties", "properties" to mapOf("tier" to "gold"))
        val pageview = call("trackPageview", "properties" to mapOf("componentOrClassName" to "Cart")) as Map<*, *>
        assertEquals(Heap.getSessionId(), pageview["sessionId"])
        // The event joins the Cart pageview through its key and carries a 5000 ms timestamp and a
        // source library.
        call("track", "event" to "buy", "properties" to mapOf("n" to 2), "pageviewKey" to pageview["pageviewKey"],
            "javascriptEpochTimestamp" to 5000L,
            "sourceLibrary" to mapOf("name" to "rn", "version" to "1", "platform" to "js"))
        call("clearEventProperties")
        call("trackInteraction", "interaction" to "submit", "nodes" to listOf(mapOf("nodeName" to "Form")),
            "callbackName" to "onSubmit", "sourceProperties" to mapOf("s" to true))

        val (userProperties, cart, buy, submit) = uploaded(4)
        assertEquals(mapOf("tier" to "gold"), userProperties["properties"])
        assertEquals("Cart", cart["componentOrClassName"])
        // b was removed before the event, a remains and n comes from the call; the number 2 comes
        // back as 2.0.
        assertEquals(mapOf("a" to "1", "n" to 2.0), buy["properties"])
        // Equal pageview ids show the pageviewKey tied the event to the Cart pageview.
        assertEquals(cart["pageviewId"], buy["pageviewId"])
        assertEquals("rn", buy["source"])
        assertEquals(5000.0, buy["timestamp"])
        assertEquals("submit", submit["interaction"])
        assertEquals(mapOf("s" to true), submit["sourceProperties"])

        call("resetIdentity")
        assertEquals(null, call("identity"))
        call("stopRecording", "deleteUser" to true)
        assertEquals(null, call("environmentId"))
    }

    @Test
    fun unknownMethodsAndBadArgumentsRaise() {
        assertThrows(UnknownMethodException::class.java) { call("launchRockets") }
        // Bad arguments: no environmentId, properties that are not a map, a node that is not a map
        // and an unknown log level.
        assertThrows(InvalidParametersException::class.java) { call("startRecording") }
        assertThrows(InvalidParametersException::class.java) { call("track", "event" to "e", "properties" to "p") }
        assertThrows(InvalidParametersException::class.java) {
            call("trackInteraction", "interaction" to "click", "nodes" to listOf("not a node"))
        }
        assertThrows(InvalidParametersException::class.java) { call("heapLogger_setLogLevel", "logLevel" to "loud") }
    }

    @Test
    fun trackPageviewReportsDeadAndExpiredKeys() {
        start()
        val dead = (call("trackPageview") as Map<*, *>)["pageviewKey"]
        val expired = (call("trackPageview") as Map<*, *>)["pageviewKey"]
        // Six minutes later the next pageview is expected in another session, so its add drops the
        // second key.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        val fresh = call("trackPageview", "deadKeys" to listOf(dead, "never-stored")) as Map<*, *>
        // dead goes as asked, "never-stored" is left out because nothing was stored under it, and
        // expired goes for its old session.
        assertEquals(listOf(dead, expired), fresh["removedKeys"])
        assertEquals(fresh["pageviewKey"], support.pageviewStore.keyOf(support.pageviewStore.get(fresh["pageviewKey"] as String)!!))
    }

    @Test
    fun lifecycleCallsWaitForTheFrameworkAndItReissuesItsPageviews() {
        // The framework answers reissuePageview by tracking a fresh pageview and returning its
        // key, and every other lifecycle call with null.
        reply = { if (it.method == "reissuePageview") (call("trackPageview") as Map<*, *>)["pageviewKey"] else null }
        assertEquals(true, call("attachRuntimeBridge"))
        start()
        val old = (call("trackPageview") as Map<*, *>)["pageviewKey"]
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        // The old key's pageview is from an expired session, so the event goes to the pageview the
        // framework reissues.
        call("track", "event" to "later", "pageviewKey" to old)

        val (_, event, reissued) = uploaded(3)
        assertEquals(reissued["pageviewId"], event["pageviewId"])
        assertEquals(event["sessionId"], reissued["sessionId"])
        val methods = invocations.map { it.method }
        // Starting sends didStartRecording and sessionDidStart, and sessionDidStart comes again
        // for the new session before reissuePageview.
        assertEquals(listOf("didStartRecording", "sessionDidStart", "sessionDidStart", "reissuePageview"), methods)
        // The options sent to the framework keep the uploadInterval of 600 given to start.
        assertEquals(600, (invocations[0].arguments["options"] as Map<*, *>)["uploadInterval"])
        assertEquals(Heap.getSessionId(), invocations[2].arguments["sessionId"])
    }

    @Test
    fun anUnansweredLifecycleCallTimesOut() {
        reply = null
        support.delegateTimeoutMillis = 100
        call("attachRuntimeBridge")
        start()
        waitFor { invocations.size == 2 }
        assertEquals(listOf("didStartRecording", "sessionDidStart"), invocations.map { it.method })
        // Answering after the 100 ms timeout must not throw.
        support.handleResult(invocations[0].callbackId!!, null, null)
    }

    @Test
    fun theLogChannelForwardsToTheFrameworkUntilDetached() {
        assertEquals(true, call("attachLogChannel"))
        assertEquals(false, call("attachLogChannel"))
        call("heapLogger_setLogLevel", "logLevel" to "debug")
        assertEquals("debug", call("heapLogger_logLevel"))
        call("heapLogger_log", "logLevel" to "warn", "message" to "careful", "source" to "rn")
        // TRACE is past the DEBUG level just set, so this message is not forwarded.
        call("heapLogger_log", "logLevel" to "trace", "message" to "hidden")
        // Forwarded arguments include source only when one was given; the attach notice itself
        // goes out at info.
        assertEquals(listOf(
            mapOf("logLevel" to "info", "message" to "Heap logger has been attached to the console."),
            mapOf("logLevel" to "warn", "message" to "careful", "source" to "rn")
        ), invocations.map { it.arguments })

        support.detachListeners()
        assertSame(originalChannel, HeapLogger.logChannel)
    }
}
