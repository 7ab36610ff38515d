package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns a raw shared chunk of text into a [ShareResolution]. A shortened link is
 * followed first. An ISBN is then taken from the text, an Amazon address or a
 * bol.com page and looked up. Failing that, the title hint is searched online and
 * matched against the result titles. A found book gets the cleaned link attached.
 */
class ShareResolver(
    private val http: HttpGet,
    private val lookup: BookLookup,
    private val finalUrl: FinalUrl,
) {
    private val pageHeaders = mapOf("Accept-Language" to "nl-NL,nl;q=0.9,en;q=0.5", "Accept" to "text/html")

    suspend fun resolve(shared: String): ShareResolution {
        val expanded = followShortLink(shared)
        val url = ShareLink.url(expanded)
        val hint = ShareLink.titleHint(expanded)
        // An ISBN in the text comes first, then one from an Amazon address, then one from a bol.com page.
        val foundIsbn = ShareLink.isbnInText(expanded)
            ?: url?.let { ShareLink.amazonIsbn(it) }
            ?: url?.takeIf(ShareLink::isBol)?.let { bolIsbn(it) }
        val linkOnly = url?.let(ShareLink::clean)
        // A lookup that is not Found falls through to the title search instead of ending here.
        val looked = foundIsbn?.let { lookup.lookup(it) }
        if (looked is LookupResult.Found) {
            return ShareResolution.Found(looked.book.copy(sourceUrl = linkOnly))
        }
        // An empty hint would make the online search pointless, so the result is Unrecognised at
        // once.
        if (hint.isEmpty()) return ShareResolution.Unrecognised(hint, linkOnly)
        val found = lookup.searchOnline(hint).books.firstOrNull { matchesTerms(hint, searchTerms(it.title)) }
        return if (found != null) ShareResolution.Found(found.copy(sourceUrl = linkOnly)) else ShareResolution.Unrecognised(hint, linkOnly)
    }

    /** Expand a shortened link to its final URL, splicing that into [shared]. */
    private suspend fun followShortLink(shared: String): String {
        val url = ShareLink.url(shared) ?: return shared
        if (!ShareLink.isShort(url)) return shared
        val final = try {
            withTimeoutOrNull(8_000) { finalUrl.of(url) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the broader catch below never swallows it and the
            // coroutine still stops.
            throw e
        } catch (e: Exception) {
            null
        }
        // On a timeout or failure the original text is kept, so the title hint still comes from
        // the short link.
        return if (final != null) shared.replace(url, final) else shared
    }

    /** Fetch a bol.com page and read its ISBN from the HTML. */
    private suspend fun bolIsbn(url: String): Isbn? {
        return try {
            // After 8 seconds without a page, the bol.com step yields no ISBN.
            val html = withTimeoutOrNull(8_000) { http.get(url, pageHeaders) } ?: return null
            ShareLink.bolIsbn(html)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
}
