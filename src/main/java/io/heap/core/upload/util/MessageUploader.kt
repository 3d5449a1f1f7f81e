/*
 * Sends a protobuf message to the upload API as one gzip-compressed request body and returns the
 * HTTP status code. RequestMetadata turns an upload's user into query parameters resolved against
 * the base URL. Timeouts live in object-wide mutable fields: setTimeout or the individual setters
 * change them, and every later upload reads them. A result of -1 means nothing came back, either
 * because Bailer has bailed or because an IOException was caught.
 */
package io.heap.core.upload.util

import com.google.protobuf.MessageLite

import io.heap.core.common.bail.Bailer
import io.heap.core.common.model.UserToUpload
import io.heap.core.logs.HeapLogger
import io.heap.core.upload.tls.TLSEnabler

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPOutputStream

internal object MessageUploader {

  /**
   * 30 * 1000 = 30000 ms, i.e. 30 seconds, used for both connect and read.
   */
  private const val DEFAULT_TIMEOUT_MILLIS = 30 * 1000

  private var connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS
  private var readTimeoutMillis = DEFAULT_TIMEOUT_MILLIS

  /**
   * Negative input falls back to the default, so setTimeout(-5) sets both timeouts to 30000, while
   * setTimeout(0) keeps 0.
   */
  fun setTimeout(millis: Int) {
    // Timeout value of 0 is infinite, so we never want to default a value of 0 up to the default value.
    setConnectionTimeout(millis)
    setReadTimeout(millis)
  }

  internal data class RequestMetadata(
      val environmentId: String,
      val userId: String,
      val identity: String?
  ) {
    /**
     * Only identity is URL-encoded, so an identity of "a b" is sent as "a+b"; environmentId and
     * userId are inserted as they are.
     */
    fun toQueryParams(): String {
      return if (identity == null) {
        // Anonymous users are sent without the identity param.
        "?b=android_core&a=$environmentId&u=${userId}"
      } else {
        "?i=${URLEncoder.encode(identity, "UTF-8")}&b=android_core&a=$environmentId&u=${userId}"
      }
    }

    companion object {
      fun fromUserToUpload(userToUpload: UserToUpload): RequestMetadata =
          RequestMetadata(userToUpload.environmentId, userToUpload.userId, userToUpload.identity)
    }
  }

  /**
   * Attempt to upload message and return the HTTP response code to the caller, or -1 if nothing was
   * uploaded. If the network request fails (for example, due to a network timeout), this will catch
   * the IOException but not attempt to retry the request.
   */
  fun uploadMessage(baseUrl: URL, message: MessageLite, requestMetadata: RequestMetadata): Int {
    if (Bailer.hasBailed()) {
      return -1
    }

    HeapLogger.trace { "Uploading message: $message" }

    // Stays -1 if an IOException is thrown before the response code is read.
    var responseCode = -1
    val url = URL(baseUrl, requestMetadata.toQueryParams())
    var urlConnection: HttpURLConnection? = null
    try {
      urlConnection = url.openConnection() as HttpURLConnection

      urlConnection.connectTimeout = connectionTimeoutMillis
      urlConnection.readTimeout = readTimeoutMillis
      urlConnection.instanceFollowRedirects = true
      urlConnection.setRequestProperty("Content-Type", "application/octet-stream")
      urlConnection.setRequestProperty("Content-Encoding", "gzip")
      urlConnection.setRequestProperty("X-Heap-Env-Id", requestMetadata.environmentId)
      TLSEnabler.enableTLSv12ForConnection(urlConnection)
      urlConnection.doOutput = true

      // use closes the gzip stream, which writes the gzip trailer and finishes the body before
      // responseCode is requested.
      GZIPOutputStream(urlConnection.outputStream).use { out ->
        out.write(message.toByteArray())
      }

      // Reading responseCode waits for the server's reply; 4xx and 5xx codes are returned to the
      // caller as plain values rather than thrown.
      responseCode = urlConnection.responseCode
    } catch (e: IOException) {
      HeapLogger.debug("Heap failed to upload message to API at $url with exception.", throwable = e)
      // Something went wrong with the upload request; it is not retried here.
      HeapLogger.warn("A network error occurred while uploading data. Heap will try again later.")
    } finally {
      urlConnection?.disconnect()
    }

    HeapLogger.trace("Message upload completed with response code: $responseCode")
    return responseCode
  }

  fun setConnectionTimeout(millis: Int) {
    connectionTimeoutMillis = if (millis < 0) DEFAULT_TIMEOUT_MILLIS else millis
  }

  fun setReadTimeout(millis: Int) {
    readTimeoutMillis = if (millis < 0) DEFAULT_TIMEOUT_MILLIS else millis
  }
}
