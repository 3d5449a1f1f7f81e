/*
 * The analytics core: recording control, sessions, pageviews, events, identity and the upload
 * loop. Sources and runtime bridges are told of lifecycle changes in order, on one background
 * coroutine, never on the caller's thread.
 */
package io.heap.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.protobuf.ListValue
import com.google.protobuf.NullValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.InteractionNode
import io.heap.core.api.plugin.model.InteractionType
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.bail.Bailer
import io.heap.core.common.model.UserToUpload
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.util.MessageUploader
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Heap {

    /**
     * Five idle minutes end a session; activeSession treats a time exactly at lastActivity plus
     * this as expired.
     */
    private const val SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000L

    private class Session(val id: String, var lastActivity: Long)

    /** A message waiting for upload, with the user it was queued for. */
    internal class PendingMessage(val user: UserToUpload, val message: Struct)

    private var environmentId: String? = null
    /**
     * Replaced on each startRecording and kept after stopRecording; queueInteraction reads its
     * capture flags and uploadPending its baseUri.
     */
    private var options = Options()
    /** The current user of each environment recorded in this process. */
    private val users = HashMap<String, UserToUpload>()
    private var session: Session? = null
    private val sources = mutableListOf<Source>()
    private val runtimeBridges = mutableListOf<RuntimeBridge>()
    /**
     * Global properties merged into every event's properties, in insertion order; the call's own
     * properties win on a shared name.
     */
    private val eventProperties = LinkedHashMap<String, Any?>()
    /**
     * Guarded by Heap's lock; messages leave only on a 2xx upload or when their user is deleted.
     */
    internal val pending = mutableListOf<PendingMessage>()
    private var uploadJob: Job? = null
    private var lifecycleApplication: Application? = null
    /**
     * Started minus stopped activities, counted even while not recording, so the 0 to 1 and 1 to 0
     * steps mark foreground and background.
     */
    private var startedActivities = 0

    /**
     * SupervisorJob keeps a failure in one child, such as the upload loop, from cancelling the
     * notification loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means trySend always has room, so callers holding the lock never wait for
     * plugins to catch up.
     */
    private val notifications = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (notification in notifications) notification()
        }
    }

    // region Recording control

    @Synchronized
    fun startRecording(context: Context, environmentId: String, options: Options? = null) {
        if (Bailer.hasBailed()) return
        // Restarting stops the old environment first, so plugins hear onStopRecording before the
        // new onStartRecording.
        if (this.environmentId != null) stopRecording()
        val recordingOptions = options ?: Options()
        this.environmentId = environmentId
        this.options = recordingOptions
        // An environment recorded earlier in this process keeps its userId; a new UUID is made the
        // first time or after stopRecording(deleteUser = true).
        users.getOrPut(environmentId) { UserToUpload(environmentId, newId(), null) }
        // The application context must be an Application or this cast throws;
        // registerLifecycleCallbacks keeps registration to once per Application.
        registerLifecycleCallbacks(context.applicationContext as Application)
        notifyPlugins { it.onStartRecording(recordingOptions) }
        // Each start opens a new session even if the old one had not timed out, since
        // stopRecording cleared it.
        startSession(now().time)
        uploadJob = scope.launch {
            while (true) {
                // The delay comes first, so nothing uploads at start; with uploadInterval 1 the
                // first upload runs about a second later.
                delay(recordingOptions.uploadInterval * 1000L)
                try {
                    uploadPending()
                } catch (e: Exception) {
                    Bailer.bail(e)
                }
            }
        }
    }

    @Synchronized
    fun stopRecording(deleteUser: Boolean = false) {
        val environmentId = environmentId ?: return
        // Pending messages are not dropped: they keep their user and go out with the next
        // recording's upload loop, to that recording's baseUri.
        uploadJob?.cancel()
        uploadJob = null
        this.environmentId = null
        session = null
        if (deleteUser) {
            // With the user removed, the next startRecording for this environment gets a new
            // userId.
            val userId = users.remove(environmentId)?.userId
            // Queued behind the messages still being resolved, so none of them outlives it.
            notifications.trySend { synchronized(this) { pending.removeAll { it.user.userId == userId } } }
        }
        notifyPlugins { it.onStopRecording() }
    }

    // endregion

    // region Tracking

    fun track(
        event: String,
        properties: Map<String, Any?>? = null,
        timestamp: Date = now(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null
    ) {
        queueEvent(mapOf("type" to "event", "event" to event), properties, timestamp, sourceInfo, pageview)
    }

    @Synchronized
    fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date = now(),
        sourceInfo: SourceInfo? = null,
        bridgedPageviewKey: String? = null
    ): Pageview? {
        if (environmentId == null) return null
        // touchSession may start a fresh session here, and queueEvent finds the same one for the
        // same timestamp, so the pageview is kept as is when its message is resolved.
        val pageview = Pageview(newId(), touchSession(timestamp.time).id, properties, timestamp, sourceInfo,
            bridgedPageviewKey)
        queueEvent(mapOf(
            "type" to "pageview",
            "componentOrClassName" to properties.componentOrClassName,
            "title" to properties.title
        ), properties.sourceProperties, timestamp, sourceInfo, pageview)
        return pageview
    }

    fun trackInteraction(
        interaction: InteractionType,
        nodes: List<InteractionNode>,
        callbackName: String? = null,
        timestamp: Date = now(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null,
        sourceProperties: Map<String, Any?>? = null
    ) {
        // Sends the enum constant's name in lower case under interaction; the other overload sends
        // its string under customInteraction.
        queueInteraction("interaction" to interaction.name.lowercase(), nodes, callbackName, timestamp, sourceInfo,
            pageview, sourceProperties)
    }

    fun trackInteraction(
        customInteraction: String,
        nodes: List<InteractionNode>,
        callbackName: String? = null,
        timestamp: Date = now(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null,
        sourceProperties: Map<String, Any?>? = null
    ) {
        queueInteraction("customInteraction" to customInteraction, nodes, callbackName, timestamp, sourceInfo,
            pageview, sourceProperties)
    }

    @Synchronized
    private fun queueInteraction(
        kind: Pair<String, String>,
        nodes: List<InteractionNode>,
        callbackName: String?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        sourceProperties: Map<String, Any?>?
    ) {
        // Text and accessibility label are blanked per the current options, but the node itself is
        // always kept.
        val nodeMaps = nodes.map {
            mapOf(
                "nodeName" to it.nodeName,
                "nodeText" to it.nodeText.takeUnless { options.disableInteractionTextCapture },
                "accessibilityLabel" to
                    it.accessibilityLabel.takeUnless { options.disableInteractionAccessibilityLabelCapture }
            )
        }
        // Null properties mean the message's properties are the event properties alone;
        // sourceProperties travel as a separate field.
        queueEvent(mapOf("type" to "interaction", kind, "nodes" to nodeMaps, "callbackName" to callbackName,
            "sourceProperties" to sourceProperties), null, timestamp, sourceInfo, pageview)
    }

    /**
     * Queues a message in the current session, with the event properties overlaid by the given
     * ones. Its pageview is resolved on the notification coroutine, as the sources may suspend.
     */
    @Synchronized
    private fun queueEvent(
        fields: Map<String, Any?>,
        properties: Map<String, Any?>?,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?
    ) {
        val environmentId = environmentId ?: return
        // getValue can't miss while recording: startRecording adds the user, and the only removal
        // also clears environmentId.
        val user = users.getValue(environmentId)
        val sessionId = touchSession(timestamp.time).id
        // Map plus lets later entries win: event properties {a=1, b=2} with call properties {b=3}
        // give {a=1, b=3}.
        val message = fields + mapOf(
            "properties" to eventProperties + properties.orEmpty(),
            "sessionId" to sessionId,
            "timestamp" to timestamp.time,
            "source" to sourceInfo?.name
        )
        // Snapshots taken under the lock, so the closure consults only plugins registered at queue
        // time.
        val sources = sources.toList()
        // Bridges first: a bridge reissues only the pageviews it tracked itself.
        val plugins = runtimeBridges + sources
        // Sent under the lock, so event messages reach pending in the order queueEvent was called.
        notifications.trySend {
            val resolved = when {
                // An untagged event takes the first source's non-null active pageview, or no
                // pageviewId when none has one.
                pageview == null -> sources.firstNotNullOfOrNull { it.activePageview(sessionId, timestamp) }
                // A pageview from the current session is kept; an older one is offered for reissue
                // to bridges, then sources.
                pageview.sessionId == sessionId -> pageview
                else -> plugins.firstNotNullOfOrNull { it.reissuePageview(pageview, sessionId, timestamp) }
            }
            queue(user, message + ("pageviewId" to resolved?.id))
        }
    }

    // endregion

    // region Identity and properties

    @Synchronized
    fun identify(identity: String) {
        val environmentId = environmentId ?: return
        // Messages already queued keep the user value they were queued with, so they upload under
        // the old identity.
        users[environmentId] = users.getValue(environmentId).copy(identity = identity)
    }

    @Synchronized
    fun resetIdentity() {
        val environmentId = environmentId ?: return
        // A new userId with no identity, and a fresh session, even if the current one was still
        // active.
        users[environmentId] = UserToUpload(environmentId, newId(), null)
        startSession(now().time)
    }

    @Synchronized
    fun addUserProperties(properties: Map<String, Any?>?) {
        val environmentId = environmentId ?: return
        queue(users.getValue(environmentId), mapOf("type" to "userProperties", "properties" to properties.orEmpty()))
    }

    @Synchronized
    fun addEventProperties(properties: Map<String, Any?>?) {
        eventProperties.putAll(properties.orEmpty())
    }

    @Synchronized
    fun removeEventProperty(name: String) {
        eventProperties.remove(name)
    }

    @Synchronized
    fun clearEventProperties() = eventProperties.clear()

    @Synchronized
    fun getEnvironmentId(): String? = environmentId

    @Synchronized
    fun getUserId(): String? = environmentId?.let { users[it]?.userId }

    @Synchronized
    fun getIdentity(): String? = environmentId?.let { users[it]?.identity }

    /**
     * Reads only: it neither starts nor extends a session, so after five idle minutes it returns
     * null.
     */
    @Synchronized
    fun getSessionId(): String? = activeSession(now().time)?.id

    /** Starts a new session when the last one has ended. */
    @Synchronized
    fun fetchSessionId(): String? {
        if (environmentId == null) return null
        val time = now().time
        // An active session is returned without extending its lastActivity.
        return (activeSession(time) ?: startSession(time)).id
    }

    // endregion

    // region Sources and bridges

    @Synchronized
    fun registerSource(source: Source) {
        if (source !in sources) sources.add(source)
    }

    @Synchronized
    fun addRuntimeBridge(bridge: RuntimeBridge) {
        if (bridge !in runtimeBridges) runtimeBridges.add(bridge)
    }

    @Synchronized
    fun removeRuntimeBridge(bridge: RuntimeBridge) {
        runtimeBridges.remove(bridge)
    }

    /** Queues a call to every source and bridge registered now; a failing one doesn't stop the rest. */
    private fun notifyPlugins(call: suspend (RuntimeBridge) -> Unit) {
        // Snapshot at call time, sources before bridges, unlike queueEvent's bridges-first
        // pageview lookup.
        val plugins = sources + runtimeBridges
        notifications.trySend {
            plugins.forEach {
                try {
                    call(it)
                } catch (e: Exception) {
                    HeapLogger.warn("A Heap plugin failed to handle a lifecycle event.", throwable = e)
                }
            }
        }
    }

    // endregion

    // region Sessions

    private fun activeSession(time: Long): Session? =
        session?.takeIf { time < it.lastActivity + SESSION_TIMEOUT_MILLIS }

    private fun touchSession(time: Long): Session {
        val session = activeSession(time) ?: return startSession(time)
        // maxOf keeps a backdated event from pulling lastActivity back: lastActivity 600,000 and
        // an event at 480,000 leave it at 600,000.
        session.lastActivity = maxOf(session.lastActivity, time)
        return session
    }

    private fun startSession(time: Long): Session {
        val session = Session(newId(), time)
        this.session = session
        val foregrounded = startedActivities > 0
        notifyPlugins { it.onSessionStart(session.id, Date(time), foregrounded) }
        return session
    }

    // endregion

    // region Lifecycle

    private fun registerLifecycleCallbacks(application: Application) {
        // A repeat call with the same Application registers nothing; a different one is registered
        // too, with the earlier callbacks left in place.
        if (lifecycleApplication === application) return
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        lifecycleApplication = application
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        // synchronized(Heap) takes the same monitor as the @Synchronized methods, which lock on
        // the object itself.
        override fun onActivityStarted(activity: Activity) = synchronized(Heap) {
            startedActivities++
            if (startedActivities == 1 && environmentId != null) {
                val time = now()
                touchSession(time.time)
                notifyPlugins { it.onApplicationForegrounded(time) }
            }
        }

        override fun onActivityResumed(activity: Activity) = synchronized(Heap) {
            if (environmentId != null) {
                val time = now()
                touchSession(time.time)
                val info = ActivityInfo(activity.hashCode(), activity.javaClass.name)
                notifyPlugins { it.onActivityForegrounded(info, time) }
            }
        }

        override fun onActivityStopped(activity: Activity) = synchronized(Heap) {
            startedActivities--
            if (startedActivities == 0 && environmentId != null) {
                val time = now()
                notifyPlugins { it.onApplicationBackgrounded(time) }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    // endregion

    // region Upload

    private fun queue(user: UserToUpload, message: Map<String, Any?>) = synchronized(this) {
        pending.add(PendingMessage(user, toStruct(message)))
    }

    /** Sends each user's pending messages as one batch; a batch not answered with 2xx stays. */
    internal fun uploadPending() {
        // Groups a snapshot under the lock, then uploads outside it, so tracking isn't held up by
        // the network.
        val (batches, baseUri) = synchronized(this) { pending.groupBy { it.user } to options.baseUri }
        for ((user, messages) in batches) {
            val batch = ListValue.newBuilder()
                .addAllValues(messages.map { Value.newBuilder().setStructValue(it.message).build() })
                .build()
            val responseCode = MessageUploader.uploadMessage(baseUri, batch,
                MessageUploader.RequestMetadata.fromUserToUpload(user))
            // Removes exactly the sent objects, compared by identity, so messages added during the
            // upload stay; a non-2xx batch is resent on the next tick.
            if (responseCode in 200..299) synchronized(this) { pending.removeAll(messages.toSet()) }
        }
    }

    private fun toStruct(map: Map<*, *>): Struct =
        Struct.newBuilder().putAllFields(map.entries.associate { it.key.toString() to toValue(it.value) }).build()

    private fun toValue(value: Any?): Value = Value.newBuilder().apply {
        // Every number becomes a double, so 4.5 stays 4.5 and a millisecond timestamp stays exact
        // below 2^53; any other type, such as an enum, is sent as its toString.
        when (value) {
            null -> nullValue = NullValue.NULL_VALUE
            is Boolean -> boolValue = value
            is Number -> numberValue = value.toDouble()
            is Map<*, *> -> structValue = toStruct(value)
            is List<*> -> listValue = ListValue.newBuilder().addAllValues(value.map(::toValue)).build()
            else -> stringValue = value.toString()
        }
    }.build()

    // endregion

    private fun newId() = UUID.randomUUID().toString()

    private fun now() = Date(System.currentTimeMillis())
}
