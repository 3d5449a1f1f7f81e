package com.belvirex.turboschema

import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain GET over HttpURLConnection. An IOException is left to the caller, which reports it as
 * statusCode -1.
 */
class AndroidSchemaHttpClient {

    fun get(url: String, headers: Map<String, String>): HttpResult {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val statusCode = connection.responseCode
            // 4xx and 5xx bodies come from the error stream.
            val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val responseHeaders = connection.headerFields
                .filterKeys { it != null }
                .map { (name, values) -> name.lowercase() to values.joinToString(",") }
                .toMap()
            return HttpResult(statusCode, body, responseHeaders)
        } finally {
            connection.disconnect()
        }
    }
}
