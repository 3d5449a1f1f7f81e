package com.belvirex.turboschema

/**
 * One HTTP answer as the module reads it; headers are keyed by lower-case name.
 */
data class HttpResult(
    val statusCode: Int,
    val body: String,
    val headers: Map<String, String>
)
