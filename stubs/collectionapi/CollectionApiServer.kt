/*
 * Stand-in for the analytics collection API, which is outside code: a JDK HttpServer on
 * 127.0.0.1 that takes gzip-compressed protobuf ListValue uploads, keeps and prints each message
 * with the request's query parameters, and answers 200.
 */
package collectionapi

import com.google.protobuf.ListValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class CollectionApiServer(port: Int = 0) {

    class Upload(val query: Map<String, String>, val message: Map<String, Any?>)

    val received = CopyOnWriteArrayList<Upload>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val query = it.requestURI.rawQuery.orEmpty().split('&').filter { pair -> '=' in pair }
                    .associate { pair -> pair.substringBefore('=') to URLDecoder.decode(pair.substringAfter('='), "UTF-8") }
                val batch = GZIPInputStream(it.requestBody).use { body -> ListValue.parseFrom(body) }
                batch.valuesList.forEach { value ->
                    val upload = Upload(query, plain(value.structValue))
                    received.add(upload)
                    println("collection API: ${upload.query} ${upload.message}")
                }
                it.sendResponseHeaders(200, -1)
            }
        }
    }

    private fun plain(struct: Struct): Map<String, Any?> = struct.fieldsMap.mapValues { plain(it.value) }

    private fun plain(value: Value): Any? = when (value.kindCase) {
        Value.KindCase.BOOL_VALUE -> value.boolValue
        Value.KindCase.NUMBER_VALUE -> value.numberValue
        Value.KindCase.STRING_VALUE -> value.stringValue
        Value.KindCase.STRUCT_VALUE -> plain(value.structValue)
        Value.KindCase.LIST_VALUE -> value.listValue.valuesList.map { plain(it) }
        else -> null
    }

    val baseUri get() = "http://127.0.0.1:${server.address.port}/api/integrations/android/track"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
