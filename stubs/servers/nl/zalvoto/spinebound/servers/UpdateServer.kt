/*
 * Stands in for the app's update server: https://spinebound.example/update.json (the release manifest) and
 * https://updates.example/download/spinebound-<versionName>.apk (the APK it names). A JDK HttpServer on
 * 127.0.0.1; reach it through the `spinebound.hosts` setting (host as first path segment). A release is
 * published from real APK bytes: the server stores the file, hashes it and writes the manifest from it.
 */
package nl.zalvoto.spinebound.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The update server on 127.0.0.1; [baseUrl] is the value for the `spinebound.hosts` setting. */
class UpdateServer : AutoCloseable {
    private val files = Files.createTempDirectory("update-server").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The manifest of the latest published release; null (404) before any. */
    @Volatile private var manifest: String? = null

    init {
        server.createContext("/spinebound.example/update.json") { ex ->
            ex.reply(manifest?.toByteArray(), "application/json")
        }
        server.createContext("/updates.example/download/") { ex ->
            val file = File(files, ex.requestURI.path.substringAfterLast('/'))
            ex.reply(file.takeIf { it.isFile }?.readBytes(), "application/vnd.android.package-archive")
        }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * Publishes [apk] as the latest release: stores it under its download name, and writes update.json with its
     * SHA-256 and size. Returns the stored file.
     */
    fun publish(versionCode: Long, versionName: String, apk: ByteArray): File {
        val file = File(files, "spinebound-$versionName.apk").apply { writeBytes(apk) }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        manifest = buildJsonObject {
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("apkUrl", "https://updates.example/download/${file.name}")
            put("sha256", sha256)
            put("sizeBytes", apk.size)
            put("minSdk", 26)
            put("releasedAt", LocalDate.now().toString())
            putJsonArray("changelog") { addJsonObject { put("versionName", versionName) } }
        }.toString()
        return file
    }

    private fun HttpExchange.reply(body: ByteArray?, type: String) {
        when {
            requestMethod != "GET" -> sendResponseHeaders(405, -1)
            body == null -> sendResponseHeaders(404, -1)
            else -> answer(200, type, body)
        }
        close()
    }

    override fun close() {
        server.stop(0)
        files.deleteRecursively()
    }
}
