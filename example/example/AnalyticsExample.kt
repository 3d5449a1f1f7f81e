/*
 * Runs the analytics core twice in one Robolectric test against a local collection API server.
 * First it acts as an app: view autocapture is registered before recording starts, two activities
 * go through their lifecycle, and an event and an identity are recorded. Then it acts as a
 * framework integration, sending method names and argument maps through
 * HeapBridgeSupport.handleInvocation and answering the delegate's calls itself. After each part,
 * awaitUploads waits for the server's received list to grow, which the one-second upload interval
 * makes quick; recording and the server stop only at the end.
 */
package example

import android.app.Activity
import collectionapi.CollectionApiServer
import io.heap.autocapture.ViewAutocapture
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.support.HeapBridgeSupport
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class HomeActivity : Activity()
class DetailActivity : Activity()

/**
 * An app that records with view autocapture, then a framework integration that drives
 * Heap through HeapBridgeSupport; uploads go to the collection API stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {

    private val api = CollectionApiServer().start()

    /**
     * Sleeps in 100 ms steps, at most 100 times, until received holds count entries; it never
     * throws, so a shortfall only shows in the printed size.
     */
    private fun awaitUploads(count: Int) {
        repeat(100) { if (api.received.size < count) Thread.sleep(100) }
        println("the collection API has received ${api.received.size} messages")
    }

    @Test
    fun run() {
        val options = Options(URL(api.baseUri), uploadInterval = 1)

        println("-- the app")
        ViewAutocapture.register()
        Heap.startRecording(RuntimeEnvironment.getApplication(), "example-env", options)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Home is paused but not stopped until Detail has started, so Heap's started-activity
        // count goes 1, 2, then back to 1 and never reaches zero, and no background notice is
        // sent.
        home.pause()
        Robolectric.buildActivity(DetailActivity::class.java).setup()
        home.stop()
        Heap.track("Added to cart", mapOf("item" to "tea", "price" to 4.5))
        Heap.identify("ann@example.com")
        awaitUploads(3)

        println("-- a framework integration")
        val support = HeapBridgeSupport(RuntimeEnvironment.getApplication())
        support.delegate = object : HeapBridgeSupport.Delegate {
            override fun sendInvocation(method: String, arguments: Map<*, *>, callbackId: String?) {
                println("framework received $method $arguments")
                callbackId?.let { support.handleResult(it, null, null) }
            }
        }
        println("attachRuntimeBridge: " + support.handleInvocation("attachRuntimeBridge", mapOf()))
        println("attachLogChannel: " + support.handleInvocation("attachLogChannel", mapOf()))
        support.handleInvocation("startRecording", mapOf("environmentId" to "example-env", "options" to options.toMap()))
        val pageview = support.handleInvocation("trackPageview",
            mapOf("properties" to mapOf("componentOrClassName" to "CheckoutScreen"))) as Map<*, *>
        println("trackPageview: $pageview")
        support.handleInvocation("track", mapOf("event" to "Paid", "pageviewKey" to pageview["pageviewKey"]))
        support.handleInvocation("trackInteraction", mapOf("interaction" to "click", "pageviewKey" to pageview["pageviewKey"],
            "nodes" to listOf(mapOf("nodeName" to "Button", "nodeText" to "Pay"))))
        support.handleInvocation("identify", mapOf("identity" to "ann@example.com"))
        for (getter in listOf("environmentId", "userId", "identity", "sessionId")) {
            println("$getter: " + support.handleInvocation(getter, mapOf()))
        }
        awaitUploads(6)
        support.detachListeners()
        Heap.stopRecording()
        api.stop()
    }
}
