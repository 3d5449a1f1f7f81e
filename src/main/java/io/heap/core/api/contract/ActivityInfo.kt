/*
 * The activity hash code and class name Heap passes plugins on resume.
 */
package io.heap.core.api.contract

data class ActivityInfo(val activityHashCode: Int, val activityClassName: String)
