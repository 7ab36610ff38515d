package nl.zalvoto.spinebound.shared

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

// ── Shared lookup plumbing ──────────────────────────────────────────────────
// The network helper the lookup steps use, plus the small helpers they share.

/**
 * Whether another try of a failed lookup may succeed.
 *
 * - [HardcoverTokenRejected] is permanent — every try would fail the same way.
 * - [HttpStatusException] 4xx (except 429) means the *request* is bad. The
 *   server answered; asking again gives the same answer.
 * - Everything else (5xx, 429, I/O errors, …) may pass on a retry.
 */
internal fun Exception.mayPassOnRetry(): Boolean = when (this) {
    is HardcoverTokenRejected -> false
    is HttpStatusException -> status !in 400..499 || status == 429
    else -> true
}

/**
 * User-facing reason Hardcover was not asked: its token was rejected, or there
 * is no Hardcover connection at all.
 */
internal fun HardcoverBooks?.whyNotAsked(): String = if (this?.tokenRejected == true)
    HardcoverTokenRejected().message!!
else
    "not connected (Settings → Connections)"

/** Percent-encode for a query string (everything but unreserved `A-Za-z0-9-_.~`). */
internal fun urlEncode(text: String): String = buildString {
    // UTF-8 bytes, so "é" becomes "%C3%A9".
    for (b in text.encodeToByteArray()) {
        // Mask because Byte is signed; otherwise 0xC3 would print as "FFC3".
        val c = (b.toInt() and 0xFF).toChar()
        // Bytes ≥ 0x80 never pass, so multi-byte chars are always escaped; padding turns a newline
        // into "%0A".
        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-_.~") append(c)
        else append('%').append(c.code.toString(16).uppercase().padStart(2, '0'))
    }
}

/**
 * Open Library's cover CDN for a book, addressed by ISBN. `?default=false` makes
 * a miss return 404 rather than a placeholder image.
 */
internal fun openLibraryCoverUrl(isbn: Isbn): String =
    "https://covers.openlibrary.org/b/isbn/${isbn.isbn13}-L.jpg?default=false"

/** Falls back to the ISBN cover when the book has an ISBN but no cover URL of its own. */
fun BookData.withIsbnCover(): BookData = if (coverUrl == null && isbn != null)
    /**
     * An existing coverUrl is never replaced.
     */
    copy(coverUrl = openLibraryCoverUrl(isbn))
else this

/** ISO 639-2 (3-letter) or long name → ISO 639-1 (2-letter) code. */
fun languageCode(raw: String?): String? = when (val v = raw?.trim()?.lowercase()?.ifEmpty { null }) {
    // Blank input gives null; unknown values keep two letters, e.g. "spa" → "sp".
    null -> null
    "eng", "english" -> "en"
    "dut", "nld", "dutch" -> "nl"
    "fre", "fra", "french" -> "fr"
    "ger", "deu", "german" -> "de"
    else -> v.take(2)
}

/** The network plumbing the lookup steps share. */
class BookLookup(
    private val http: HttpClient,
    /** Spaces out the calls to Open Library. */
    val openLibraryLimiter: RateLimiter,
) {
    /** Body of a GET to [url] after waiting for [limiter]; null when the response is not a success. */
    suspend fun get(url: String, headers: Map<String, String>, limiter: RateLimiter): String? {
        // The slot is taken first, so failed requests still count toward the spacing.
        limiter.waitForSlot()
        val response = http.get(url) { headers.forEach { (k, v) -> header(k, v) } }
        // Any non-2xx status yields null, so callers can't tell a 404 from a 500.
        return response.bodyAsText().takeIf { response.status.isSuccess() }
    }
}
