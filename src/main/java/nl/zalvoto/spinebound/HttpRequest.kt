package nl.zalvoto.spinebound

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

import nl.zalvoto.spinebound.shared.HttpStatusException
import nl.zalvoto.spinebound.shared.outsideUrl

/**
 * One blocking HTTP request over java.net.HttpURLConnection. Connect/read timeouts bound a call
 * on a stalled network. A non-2xx response throws [HttpStatusException] carrying the status, the
 * request host, the `Retry-After` header and the start of the response body.
 * The URL goes where [outsideUrl] points it.
 */
internal class HttpRequest(
    private val url: String,
    private val method: String,
    private val headers: Map<String, String>,
    private val body: String?,
) {
    /**
     * Blocks the calling thread despite suspend, so call it from a dispatcher that allows blocking
     * I/O.
     */
    suspend fun execute(): String {
        val connection = URL(outsideUrl(url)).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Timeouts are in milliseconds: 10 s to connect, then 15 s per read wait rather than
            // for the whole response.
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("User-Agent", "Spinebound/0.5.7 (Android)")
            // Applied after User-Agent, so a caller header with that name replaces the default.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Non-2xx bodies arrive on errorStream. Either stream may be null, which yields empty
            // text.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            if (method == "GET") {
                val preview = ": " + text.take(300).replace('\n', ' ')
            }
            if (code !in 200..299) {
                throw HttpStatusException(
                    code,
                    URL(url).host,
                    connection.getHeaderField("Retry-After")?.toLongOrNull(),
                    text.take(500),
                )
            }
            return text
        } finally {
            // Runs on both return and throw, so the connection is always released.
            connection.disconnect()
        }
    }
}
