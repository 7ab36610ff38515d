package nl.zalvoto.spinebound

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.zalvoto.spinebound.shared.ShareLink
import nl.zalvoto.spinebound.shared.outsideUrl

/** Resolves a short share link by following up to 4 redirects by hand (each hop sent where [outsideUrl]
 *  points it), all inside one 6s budget;
 *  null when the budget runs out or a hop has no Location. */
suspend fun followRedirects(url: String): String? = withContext(Dispatchers.IO) {
    // One deadline for all hops: if hop one takes 2500 ms, hop two gets 3500 ms.
    val deadline = System.currentTimeMillis() + 6000
    var current = url
    repeat(4) {
        // A non-short URL is the resolved result. After 4 hops the last URL is returned even if
        // still short.
        if (!ShareLink.isShort(current)) return@withContext current
        val remaining = (deadline - System.currentTimeMillis()).toInt()
        if (remaining <= 0) return@withContext null
        val connection = URL(outsideUrl(current)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = remaining
            connection.readTimeout = remaining
            // Redirects are followed by hand so each Location can be checked and timed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "Spinebound/0.5.7 (Android)")
            val location = connection.getHeaderField("Location") ?: return@withContext null
            // Resolves a relative Location against the URL that sent it.
            current = URL(URL(current), location).toString()
        } finally {
            connection.disconnect()
        }
    }
    current
}
