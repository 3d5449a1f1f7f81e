/*
 * Gives an HTTPS connection the socket factory of a TLSv1.2 context built with default keys and
 * trust; other connections stay unchanged.
 */
package io.heap.core.upload.tls

import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

object TLSEnabler {
    fun enableTLSv12ForConnection(connection: HttpURLConnection) {
        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = SSLContext.getInstance("TLSv1.2").apply { init(null, null, null) }.socketFactory
        }
    }
}
