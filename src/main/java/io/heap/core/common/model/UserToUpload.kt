package io.heap.core.common.model

/** The user that messages are uploaded for, as it was when they were queued. */
data class UserToUpload(val environmentId: String, val userId: String, val identity: String?)
