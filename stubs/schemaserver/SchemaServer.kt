/*
 * Stand-in for the schema server, which is outside code: a JDK HttpServer on 127.0.0.1 that
 * serves <appId>.json from a folder, with an ETag computed from the content.
 */
package schemaserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

class SchemaServer(private val folder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val appId = exchange.requestURI.path.trim('/')
        val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
        println("schema server: ${exchange.requestURI} x-language=${exchange.requestHeaders.getFirst("x-language")} If-None-Match=$ifNoneMatch")
        val file = File(folder, "$appId.json")
        if (appId.isEmpty() || !file.isFile) return send(exchange, 404, "unknown app $appId")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val schema = file.readText()
        if (query["previewLayoutSwap"] == "true") {
            return send(exchange, 200, schema.replace(query["oldLayoutId"].orEmpty(), query["newLayoutId"].orEmpty()))
        }
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(schema.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", etag)
        if (ifNoneMatch == etag) {
            exchange.sendResponseHeaders(304, -1)
        } else {
            send(exchange, 200, schema)
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
