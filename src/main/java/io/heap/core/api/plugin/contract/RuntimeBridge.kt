/*
 * Declares the lifecycle callbacks the core sends to a plugin: app background and foreground,
 * activity foreground, session start, and recording start and stop. reissuePageview carries a
 * pageview into a new session or returns null.
 */
package io.heap.core.api.plugin.contract

import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.model.Pageview

import java.util.Date

interface RuntimeBridge {
  suspend fun onApplicationBackgrounded(timestamp: Date)
  suspend fun onApplicationForegrounded(timestamp: Date)
  suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date)
  suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean)
  suspend fun onStartRecording(options: Options)
  suspend fun onStopRecording()
  suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview?
}
