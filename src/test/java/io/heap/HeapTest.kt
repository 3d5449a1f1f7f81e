/*
 * Robolectric tests that drive the Heap singleton against a local CollectionApiServer, with a
 * RecordingBridge that logs runtime bridge callbacks in order. Each test starts recording and acts
 * on Heap. It then calls uploaded(n), which waits until n messages are pending, forces an upload
 * and reads what the server parsed. Heap keeps its state across tests, so setUp and tearDown
 * register and undo the bridge and autocapture, and clear the user, event properties and pending
 * messages. ShadowSystemClock moves time forward to end sessions without sleeping.
 */
package io.heap

import android.app.Activity
import collectionapi.CollectionApiServer
import com.sun.net.httpserver.HttpServer
import io.heap.autocapture.ViewAutocapture
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.model.InteractionNode
import io.heap.core.api.plugin.model.InteractionType
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * Two empty activities, so autocaptured pageviews can be told apart by class name.
 */
class FirstActivity : Activity()
class SecondActivity : Activity()

/** Waits up to five seconds of real time for the condition. */
fun waitFor(condition: () -> Boolean) {
    /**
     * 5_000_000_000 ns is five seconds; the loop polls every 10 ms, and check throws
     * IllegalStateException("timed out") once the deadline passes.
     */
    val end = System.nanoTime() + 5_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Heap's clock is Robolectric's, so tests can move it past a session's end. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.heap.core"])
class HeapTest {

    /**
     * Records each callback as one string, in call order. CopyOnWriteArrayList lets the test
     * thread read the list while the callbacks add to it, which is why tests poll it through
     * waitFor.
     */
    private class RecordingBridge : RuntimeBridge {
        val calls = CopyOnWriteArrayList<String>()
        override suspend fun onApplicationBackgrounded(timestamp: Date) { calls.add("background") }
        override suspend fun onApplicationForegrounded(timestamp: Date) { calls.add("foreground") }
        override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) { calls.add("activity") }
        override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
            calls.add("session $sessionId")
        }
        override suspend fun onStartRecording(options: Options) { calls.add("start") }
        override suspend fun onStopRecording() { calls.add("stop") }
        override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? = null
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, started here on
     * a free port and stopped in tearDown.
     */
    private val api = CollectionApiServer().start()
    /**
     * A long upload interval, so the uploads these tests check come from uploadPending in
     * uploaded; the retry test sets 1 so the loop itself resends.
     */
    private val options = Options(URL(api.baseUri), uploadInterval = 600)
    private val bridge = RecordingBridge()
    private val home = PageviewProperties.Builder().setComponentOrClassName("Home").build()

    @Before
    fun setUp() {
        ViewAutocapture.register()
        Heap.addRuntimeBridge(bridge)
    }

    @After
    fun tearDown() {
        // Heap is one object shared by every test, so the next test must see no bridge from this
        // one, a fresh user, no event properties and nothing pending.
        Heap.removeRuntimeBridge(bridge)
        Heap.stopRecording(deleteUser = true)
        Heap.clearEventProperties()
        // Every read or change of pending in these tests happens inside synchronized(Heap).
        synchronized(Heap) { Heap.pending.clear() }
        api.stop()
    }

    /** Uploads once the given number of messages is pending, and gives what the API received. */
    private fun uploaded(count: Int): List<CollectionApiServer.Upload> {
        // Messages are queued asynchronously, so this waits for at least count of them first; the
        // result is the server's whole received list, read as soon as uploadPending returns.
        waitFor { synchronized(Heap) { Heap.pending.size } >= count }
        Heap.uploadPending()
        return api.received
    }

    @Test
    fun recordsOnlyBetweenStartAndStop() {
        // Before startRecording, calls are dropped: no pageview, no environment, and
        // fetchSessionId does not start a session.
        Heap.track("early")
        assertNull(Heap.trackPageview(home))
        assertNull(Heap.getEnvironmentId())
        assertNull(Heap.fetchSessionId())

        Heap.startRecording(app, "env1", options)
        val userId = Heap.getUserId()
        assertEquals("env1", Heap.getEnvironmentId())
        // Two callbacks are expected, "start" and then the session start, which both come in
        // asynchronously.
        waitFor { bridge.calls.size == 2 }
        assertEquals(listOf("start", "session ${Heap.getSessionId()}"), bridge.calls)
        Heap.track("recorded")

        Heap.stopRecording()
        // Tracked after stop, so it must not be uploaded; only "recorded" is expected below.
        Heap.track("late")
        assertNull(Heap.getUserId())
        assertNull(Heap.getSessionId())
        waitFor { "stop" in bridge.calls }

        // The stop above did not delete the user, so restarting keeps the same user id.
        Heap.startRecording(app, "env1", options)
        assertEquals(userId, Heap.getUserId())
        assertEquals(listOf("recorded"), uploaded(1).map { it.message["event"] })
    }

    @Test
    fun tracksPageviewsEventsAndInteractionsInTheSession() {
        Heap.startRecording(app, "env1", options)
        Heap.addEventProperties(mapOf("plan" to "pro", "shared" to "event"))
        // The returned pageview is passed to the event and the interaction below, which must carry
        // its id and session.
        val pageview = Heap.trackPageview(home, sourceInfo = SourceInfo("src", "1", "test", emptyMap()))!!
        assertEquals(Heap.getSessionId(), pageview.sessionId)
        Heap.track("purchase", mapOf("shared" to "given", "amount" to 3), pageview = pageview)
        Heap.trackInteraction(InteractionType.CLICK, listOf(InteractionNode("Button", "Buy", "buy")), "onBuy",
            pageview = pageview)

        // Destructuring relies on uploads arriving in the order the calls were made.
        val (pageviewMessage, event, click) = uploaded(3).map { it.message }
        assertEquals("pageview", pageviewMessage["type"])
        assertEquals("Home", pageviewMessage["componentOrClassName"])
        assertEquals("src", pageviewMessage["source"])
        assertEquals(pageview.id, event["pageviewId"])
        assertEquals(pageview.sessionId, event["sessionId"])
        // "shared" takes the value given to track over the event property, and 3 comes back as 3.0
        // because the server stub reads protobuf numbers as Double.
        assertEquals(mapOf("plan" to "pro", "shared" to "given", "amount" to 3.0), event["properties"])
        assertEquals("click", click["interaction"])
        assertEquals("onBuy", click["callbackName"])
        assertEquals(pageview.id, click["pageviewId"])
        assertEquals(listOf(mapOf("nodeName" to "Button", "nodeText" to "Buy", "accessibilityLabel" to "buy")), click["nodes"])
    }

    @Test
    fun customInteractionsLeaveOutTextAndLabelsWhenTheOptionsSaySo() {
        Heap.startRecording(app, "env1", Options(URL(api.baseUri), 600, disableInteractionTextCapture = true,
            disableInteractionAccessibilityLabelCapture = true))
        // A string interaction type is sent as customInteraction, and both option flags turn the
        // node's text and label into null.
        Heap.trackInteraction("swipe", listOf(InteractionNode("Card", "Secret", "label")))
        val interaction = uploaded(1).single().message
        assertEquals("swipe", interaction["customInteraction"])
        assertEquals(listOf(mapOf("nodeName" to "Card", "nodeText" to null, "accessibilityLabel" to null)), interaction["nodes"])
    }

    @Test
    fun identityAndPropertiesGoWithEachUser() {
        Heap.startRecording(app, "env1", options)
        val firstUser = Heap.getUserId()
        val firstSession = Heap.getSessionId()
        Heap.identify("ann b")
        assertEquals("ann b", Heap.getIdentity())
        Heap.addUserProperties(mapOf("tier" to "gold"))
        Heap.addEventProperties(mapOf("x" to 1, "y" to 2))
        // After removing "x", event "b" should carry only y, seen as 2.0; after
        // clearEventProperties, event "c" carries an empty map.
        Heap.removeEventProperty("x")
        Heap.track("b")
        Heap.clearEventProperties()
        Heap.track("c")
        // Resetting identity gives a new user and a new session, and removes the identity.
        Heap.resetIdentity()
        assertNull(Heap.getIdentity())
        assertNotEquals(firstUser, Heap.getUserId())
        assertNotEquals(firstSession, Heap.getSessionId())
        Heap.track("d")

        val (userProperties, b, c, d) = uploaded(4)
        assertEquals(mapOf("tier" to "gold"), userProperties.message["properties"])
        // The user properties upload carries the identity under "i" in its query, while the query
        // of "d", sent after the reset, has no "i" and carries the new user id.
        assertEquals(mapOf("i" to "ann b", "b" to "android_core", "a" to "env1", "u" to firstUser), userProperties.query)
        assertEquals(mapOf("y" to 2.0), b.message["properties"])
        assertEquals(emptyMap<String, Any?>(), c.message["properties"])
        assertEquals(mapOf("b" to "android_core", "a" to "env1", "u" to Heap.getUserId()), d.query)
    }

    @Test
    fun aFailedUploadIsKeptAndSentAgainByTheLoop() {
        // The handler takes one status per request: the first upload gets 500 and the retry gets
        // 200.
        val statuses = ArrayDeque(listOf(500, 200))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.use { exchange -> exchange.sendResponseHeaders(statuses.removeFirst(), -1) } }
        server.start()
        Heap.startRecording(app, "env1", Options(URL("http://127.0.0.1:${server.address.port}/track"), uploadInterval = 1))
        Heap.track("kept")
        // One status left means the first request got 500; the message must still be pending.
        waitFor { statuses.size == 1 }
        assertEquals(1, synchronized(Heap) { Heap.pending.size })
        // The loop's second attempt got 200, so the status list and pending are both empty.
        waitFor { statuses.isEmpty() && synchronized(Heap) { Heap.pending.isEmpty() } }
        server.stop(0)
    }

    @Test
    fun deleteUserDropsTheUserAndWhatItHadPending() {
        Heap.startRecording(app, "env1", options)
        val userId = Heap.getUserId()
        Heap.identify("ann")
        Heap.track("gone")
        // Waits for the message to be queued, so the deletion below has something to drop.
        waitFor { synchronized(Heap) { Heap.pending.size } == 1 }
        Heap.stopRecording(deleteUser = true)
        waitFor { synchronized(Heap) { Heap.pending.isEmpty() } }
        Heap.startRecording(app, "env1", options)
        // Deleting the user means the next start gets a new id and no identity.
        assertNotEquals(userId, Heap.getUserId())
        assertNull(Heap.getIdentity())
    }

    @Test
    fun aSessionEndsFiveMinutesAfterItsLastActivity() {
        Heap.startRecording(app, "env1", options)
        val first = Heap.getSessionId()
        // At 4 minutes a track keeps the session alive. At 8 minutes, only 4 minutes after that
        // activity, the session is the same. At 10 minutes, 6 minutes idle, getSessionId gives
        // null.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        Heap.track("keeps it")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        assertEquals(first, Heap.getSessionId())
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertNull(Heap.getSessionId())

        // fetchSessionId starts a new session where getSessionId did not.
        val second = Heap.fetchSessionId()
        assertNotEquals(first, second)
        assertEquals(second, Heap.getSessionId())
        // Six idle minutes again, so this track starts a third session, reported to the bridge as
        // "session <id>".
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        Heap.track("starts another")
        val third = Heap.getSessionId()
        assertNotEquals(second, third)
        waitFor { "session $third" in bridge.calls }
        // The two uploads are "keeps it" and "starts another", and the last one belongs to the
        // third session.
        assertEquals(third, uploaded(2).last().message["sessionId"])
    }

    @Test
    fun aPageviewFromAnEarlierSessionIsReissued() {
        Heap.startRecording(app, "env1", options)
        val old = Heap.trackPageview(home)!!
        // Six idle minutes end the session, so tracking against the old pageview makes a reissued
        // copy in the new session, uploaded after the event, with the event pointing at the copy's
        // id.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        Heap.track("later", pageview = old)
        val (_, event, reissued) = uploaded(3).map { it.message }
        assertEquals("Home", reissued["componentOrClassName"])
        assertEquals(Heap.getSessionId(), reissued["sessionId"])
        assertEquals(reissued["pageviewId"], event["pageviewId"])
        assertNotEquals(old.id, event["pageviewId"])
    }

    @Test
    fun autocaptureTracksEachNewActivityAndReissuesItsPageviewInANewSession() {
        Heap.startRecording(app, "env1", options)
        // Each resume reports "activity": first resumes, second resumes, then second pauses and
        // resumes again, so three calls in all.
        val first = Robolectric.buildActivity(FirstActivity::class.java).setup()
        first.pause()
        val second = Robolectric.buildActivity(SecondActivity::class.java).setup()
        first.stop()
        second.pause().resume()
        waitFor { bridge.calls.count { it == "activity" } == 3 }
        // After six idle minutes the track starts a new session and reissues the pageview of
        // SecondActivity, the last one in the foreground.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        Heap.track("later")
        second.pause().stop()
        first.destroy()
        second.destroy()

        val (firstView, secondView, later, reissued) = uploaded(4).map { it.message }
        assertEquals(FirstActivity::class.java.name, firstView["componentOrClassName"])
        assertEquals(SecondActivity::class.java.name, secondView["componentOrClassName"])
        assertEquals(SecondActivity::class.java.name, reissued["componentOrClassName"])
        assertNotEquals(secondView["sessionId"], reissued["sessionId"])
        assertEquals(reissued["pageviewId"], later["pageviewId"])
        // Exactly four uploads: the second resume of SecondActivity makes no new pageview.
        assertEquals(4, api.received.size)
    }

    @Test
    fun autocaptureTracksTheSameActivityAgainAfterBackgrounding() {
        Heap.startRecording(app, "env1", options)
        val activity = Robolectric.buildActivity(FirstActivity::class.java).setup()
        // Stopping the only activity and starting it again should make a second pageview with a
        // new id, which still has a session.
        activity.pause().stop()
        activity.start().resume()
        activity.pause().stop().destroy()
        val views = uploaded(2).map { it.message }
        assertEquals(listOf("pageview", "pageview"), views.map { it["type"] })
        assertNotEquals(views[0]["pageviewId"], views[1]["pageviewId"])
        assertNotNull(views[1]["sessionId"])
    }
}
