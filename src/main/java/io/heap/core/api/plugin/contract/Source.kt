package io.heap.core.api.plugin.contract

import io.heap.core.api.plugin.model.Pageview

import java.util.Date

/**
 * A runtime bridge that also names itself and supplies the pageview that untagged events belong
 * to.
 */
interface Source : RuntimeBridge {
  val name: String
  val version: String
  suspend fun activePageview(sessionId: String, timestamp: Date): Pageview?
}
