package nl.zalvoto.spinebound.update

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.outsideUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The updater's transport: plain HTTP GETs for the manifest and the APK.
 *
 * Every URL goes through [outsideUrl], so the one host setting reaches the update server too. A
 * non-2xx answer throws [HttpStatusException] with its code.
 */
internal object UpdateClient {

    private val http = OkHttpClient()

    /** The body of [url] as text. */
    suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
        get(url).use { it.body.string() }
    }

    /**
     * Writes the APK at [manifest]'s apkUrl to [file], reporting whole percents to [onProgress], then
     * checks the bytes against the manifest's sha256. A file that fails the check is deleted and
     * [HashMismatch] is thrown.
     */
    suspend fun download(
        manifest: UpdateManifest,
        file: File,
        onProgress: (Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        get(manifest.apkUrl).use { response ->
            // Without a Content-Length the manifest's size stands in; with neither, no progress is shown.
            val total = response.body.contentLength().takeIf { it > 0 } ?: manifest.sizeBytes
            response.body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var shown = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val percent = if (total > 0) (done * 100 / total).toInt().coerceAtMost(100) else 0
                        if (percent != shown) {
                            shown = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        }
        if (!file.inputStream().use { UpdateRules.hashMatches(it, manifest.sha256) }) {
            file.delete()
            throw HashMismatch()
        }
    }

    private fun get(url: String): Response {
        val response = http.newCall(Request.Builder().url(outsideUrl(url)).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw HttpStatusException(response.code)
        }
        return response
    }
}
