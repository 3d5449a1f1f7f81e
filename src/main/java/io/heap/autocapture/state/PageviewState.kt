package io.heap.autocapture.state

import io.heap.core.api.plugin.model.Pageview

/** View autocapture's current pageview and the activity it was tracked for. */
object PageviewState {
    @Volatile
    var pageview: Pageview? = null
        private set

    @Volatile
    var activityHashCode = 0
        private set

    @Volatile
    var currentActivityClassName: String? = null

    fun updatePageview(pageview: Pageview?) {
        this.pageview = pageview
    }

    fun updateActivityHashCode(activityHashCode: Int) {
        this.activityHashCode = activityHashCode
    }
}
