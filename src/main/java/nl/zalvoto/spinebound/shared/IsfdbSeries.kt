package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException

/**
 * Looks a book up in ISFDB: resolves its publication record from the ISBN, then
 * reads the series placement from the publication page's Contents list. Every
 * request goes through [limiter] first, when one is set.
 */
class IsfdbSeries(private val http: HttpGet, private val limiter: RateLimiter? = null) {
    /**
     * The book's series placements as [SeriesHint]s; empty when ISFDB has no
     * publication or no series for it, `null` when the lookup fails.
     */
    suspend fun forIsbn(isbn13: String): List<SeriesHint>? = try {
        val pub = get("$ISFDB/rest/getpub.cgi?$isbn13")
            ?.let { parseIsfdbPublication(it) } ?: return emptyList()
        val page = get("$ISFDB/pl.cgi?${pub.record}") ?: return emptyList()
        listOfNotNull(parseIsfdbSeries(page, pub.title))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // lookup.
        throw e
    } catch (e: Exception) {
        null
    }

    private suspend fun get(url: String): String? {
        // A full lookup passes through here twice, once for each request.
        limiter?.acquire()
        return try {
            http.get(url, emptyMap()).also { limiter?.onSuccess() }
        } catch (e: HttpStatusException) {
            // Retry-After seconds become milliseconds, e.g. 30 gives 30000. The exception still
            // propagates, so forIsbn returns null.
            if (e.status == 429) limiter?.onTooManyRequests(e.retryAfterSeconds?.times(1000))
            throw e
        }
    }
}
