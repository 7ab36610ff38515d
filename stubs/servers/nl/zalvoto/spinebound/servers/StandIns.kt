/*
 * The outside hosts together, for a run of the whole app: one port on 127.0.0.1 that the app's one
 * host setting (`spinebound.hosts`) points at, handing each request to the stand-in of its host by
 * the first path segment. The sync server's hosts go to [sync], the update hosts to [updates], every
 * other host (book data, covers, Hardcover) to [lookup].
 */
package nl.zalvoto.spinebound.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import nl.zalvoto.spinebound.stubs.LookupServer

class StandIns : AutoCloseable {
    val lookup = LookupServer()
    val sync = SyncServer(setOf("readers", "formats", "boxsets", "shelfpos", "workmerge", "seriescache", "hardcover"))
    val updates = UpdateServer()
    private val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL the app's host setting takes. */
    val base: String get() = "http://127.0.0.1:${front.address.port}"

    init {
        front.createContext("/") { ex ->
            try {
                val host = ex.requestURI.rawPath.removePrefix("/").substringBefore('/')
                val target = when (host) {
                    "sync.example" -> sync.url
                    "spinebound.example", "updates.example" -> updates.baseUrl
                    else -> lookup.baseUrl
                }
                val query = ex.requestURI.rawQuery?.let { "?$it" }.orEmpty()
                val out = URL(target + ex.requestURI.rawPath + query).openConnection() as HttpURLConnection
                out.instanceFollowRedirects = false
                out.requestMethod = ex.requestMethod
                ex.requestHeaders.forEach { (name, values) -> if (name != null) values.forEach { out.addRequestProperty(name, it) } }
                val body = ex.requestBody.readBytes()
                if (body.isNotEmpty()) {
                    out.doOutput = true
                    out.outputStream.use { it.write(body) }
                }
                val status = out.responseCode
                val reply = (if (status < 400) out.inputStream else out.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
                out.headerFields.forEach { (name, values) ->
                    if (name != null && !name.equals("Transfer-Encoding", true) && !name.equals("Content-Length", true)) {
                        ex.responseHeaders[name] = values
                    }
                }
                ex.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
                if (reply.isNotEmpty()) ex.responseBody.use { it.write(reply) }
            } finally {
                ex.close()
            }
        }
        front.start()
    }

    override fun close() {
        front.stop(0)
        lookup.close()
        sync.close()
        updates.close()
    }
}

/** The fields of a query string or form body (`a=1&b=2`), decoded. */
internal fun fields(text: String): Map<String, String> = text.split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

/** Answers with [status] and a [body] of [type]; an empty body is sent as none. */
internal fun HttpExchange.answer(status: Int, type: String, body: ByteArray) {
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}
