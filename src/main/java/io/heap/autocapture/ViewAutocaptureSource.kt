/*
 * Tracks the app's current pageview for view autocapture, tracking one pageview per newly
 * foregrounded activity and at most one per session. Lifecycle callbacks from the Source contract
 * write the shared PageviewState (pageview, activity hash code, activity class name), which
 * activePageview and reissuePageview read back. onStartRecording must run first so the autocapture
 * options are applied. Backgrounding and stopping recording clear that state, so the next activity
 * starts a fresh pageview. The companion's single INSTANCE exposes its recording and foreground
 * flags to other code.
 */
package io.heap.autocapture

import android.os.Build

import io.heap.autocapture.capture.util.ViewUtils
import io.heap.autocapture.state.PageviewState
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo

import java.util.Date

class ViewAutocaptureSource : Source {
  override val name get() = sourceInfo.name
  override val version get() = sourceInfo.version

  /**
   * True only between onStartRecording and onStopRecording; other code reads it through the
   * companion's isRecording.
   */
  private var hasRecordingStarted = false
  private var appForegrounded = false
  /**
   * Taken from options on each start of recording; while true, activity and session callbacks
   * leave PageviewState untouched and reissuePageview returns null.
   */
  private var sourcePageviewAutocaptureDisabled = false

  override suspend fun activePageview(sessionId: String, timestamp: Date): Pageview? {
    return PageviewState.pageview
  }

  override suspend fun onApplicationBackgrounded(timestamp: Date) {
    // Resetting the stored hash code to 0 means the same activity, on return from background, no
    // longer matches onActivityForegrounded's check (unless its own hash code is 0), so a new
    // pageview is tracked.
    PageviewState.updatePageview(null)
    PageviewState.updateActivityHashCode(0)
    PageviewState.currentActivityClassName = null
    appForegrounded = false
  }

  override suspend fun onApplicationForegrounded(timestamp: Date) {
    appForegrounded = true
  }

  override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
    if (sourcePageviewAutocaptureDisabled) return

    // The same activity instance foregrounded again without an intervening background keeps its
    // existing pageview instead of tracking a duplicate.
    if (activity.activityHashCode == PageviewState.activityHashCode) return

    val pageview = Heap.trackPageview(
        PageviewProperties.Builder()
            .setComponentOrClassName(activity.activityClassName)
            .build(),
        sourceInfo = sourceInfo
    )

    // State is written only after trackPageview returns, and the hash code is stored last, so the
    // duplicate check above only matches once a pageview exists for this activity.
    PageviewState.currentActivityClassName = activity.activityClassName
    PageviewState.updatePageview(pageview)
    PageviewState.updateActivityHashCode(activity.activityHashCode)
  }

  override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
    if (sourcePageviewAutocaptureDisabled) return

    val currentPageview = PageviewState.pageview

    if (!foregrounded) {
      // A session started in the background has no current activity or pageview.
      PageviewState.currentActivityClassName = null
      PageviewState.updatePageview(null)
      PageviewState.updateActivityHashCode(0)
      return
    }

    // With no current pageview, because no activity has been foregrounded yet, nothing is reissued
    // and the first onActivityForegrounded creates one.
    if (currentPageview != null) {
      // reissuePageview manages the inmemory cache we use to ensure there's only ever one pageview
      // per-session.
      val newPageview = reissuePageview(currentPageview, sessionId, timestamp)
      PageviewState.updatePageview(newPageview)
    }
  }

  override suspend fun onStartRecording(options: Options) {
    ViewUtils.interactionTextCaptureDisabled = options.disableInteractionTextCapture
    ViewUtils.interactionAccessibilityLabelCaptureDisabled = options.disableInteractionAccessibilityLabelCapture

    sourcePageviewAutocaptureDisabled = options.disablePageviewAutocapture

    hasRecordingStarted = true
  }

  override suspend fun onStopRecording() {
    hasRecordingStarted = false
    PageviewState.updatePageview(null)
    PageviewState.updateActivityHashCode(0)
    PageviewState.currentActivityClassName = null
    ViewUtils.interactionTextCaptureDisabled = false
  }

  override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? {
    if (sourcePageviewAutocaptureDisabled) return null

    // If the stored pageview already belongs to sessionId it is returned unchanged, so repeated
    // calls for one session yield the same pageview rather than tracking another.
    if (PageviewState.pageview?.sessionId == sessionId) {
      return PageviewState.pageview
    }

    // The new pageview reuses the old one's properties, so it carries the same component or class
    // name.
    val reissuedPageview = Heap.trackPageview(
        pageview.properties,
        sourceInfo = sourceInfo
    )

    PageviewState.updatePageview(reissuedPageview)

    return reissuedPageview
  }

  companion object {
    /**
     * Single shared instance whose flags back isRecording and isAppForegrounded.
     */
    internal val INSTANCE = ViewAutocaptureSource()
    val sourceInfo = SourceInfo(
        "android_view_autocapture",
        "0.7.4",
        "Android ${Build.VERSION.RELEASE}",
        emptyMap()
    )

    val isRecording get() = INSTANCE.hasRecordingStarted
    internal val isAppForegrounded get() = INSTANCE.appForegrounded
  }
}
