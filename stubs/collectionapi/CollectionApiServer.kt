/*
 * Stand-in for the analytics collection API, which is outside code: a JDK HttpServer on
 * 127.0.0.1 that takes gzip-compressed protobuf ListValue uploads, keeps and prints each message
 * with the request's query parameters, and answers 200.
 */
package collectionapi

import com.google.protobuf.ListValue
import com.google.protobuf.Struct
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class CollectionApiServer(port: Int = 0) {

    class Upload(val query: Map<String, String>, val message: Struct)

    val received = CopyOnWriteArrayList<Upload>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val query = it.requestURI.rawQuery.orEmpty().split('&').filter { pair -> '=' in pair }
                    .associate { pair -> pair.substringBefore('=') to URLDecoder.decode(pair.substringAfter('='), "UTF-8") }
                val batch = GZIPInputStream(it.requestBody).use { body -> ListValue.parseFrom(body) }
                batch.valuesList.forEach { value ->
                    received.add(Upload(query, value.structValue))
                    println("collection API: $query ${value.structValue.fieldsMap.mapValues { (_, field) -> field.toString().trim() }}")
                }
                it.sendResponseHeaders(200, -1)
            }
        }
    }

    val baseUri get() = "http://127.0.0.1:${server.address.port}/api/integrations/android/track"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
