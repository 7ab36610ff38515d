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

internal const val ISFDB = "https://www.isfdb.org/cgi-bin"

// One <Publication> block per publication found for the ISBN; take the NOVEL if listed.
private val PUBLICATION = Regex("<Publication>(.*?)</Publication>", RegexOption.DOT_MATCHES_ALL)

// Contents entries on pl.cgi: a title link, then the title's series link with the
// reading order after the bullet —
//   title.cgi?5696161" dir="ltr">Adrift on the Ragged Edge</a> &#8226;
//   [<a href="...pe.cgi?79358" dir="ltr">Isaac Asimov's Robot City III</a>
//    &#8226; 1]
private val CONTENT_SERIES = Regex(
    """title\.cgi\?\d+" dir="ltr">([^<]+)</a> &#8226; \[<a href="[^"]*pe\.cgi\?\d+" dir="ltr">([^<]+)</a>(?: &#8226; ([0-9.]+))?]"""
)

private fun parseIsfdbPublicationTag(block: String, tag: String): String? =
    Regex("""<$tag>([^<]*)</$tag>""").find(block)?.groupValues?.get(1)?.decodeEntities()?.trim()

fun parseIsfdbPublication(xml: String): IsfdbPublication? {
    val blocks = PUBLICATION.findAll(xml).map { it.groupValues[1] }.toList()
    // Prefer the NOVEL block, otherwise take the first one. No blocks at all yields null.
    val picked = blocks.firstOrNull { parseIsfdbPublicationTag(it, "Type") == "NOVEL" }
        ?: blocks.firstOrNull() ?: return null
    // Without a Record id no publication page can be fetched, so forIsbn returns an empty list.
    val record = parseIsfdbPublicationTag(picked, "Record") ?: return null
    return IsfdbPublication(record, parseIsfdbPublicationTag(picked, "Title") ?: "")
}

/**
 * The series placement on an ISFDB publication page. The Contents entry whose title
 * matches the publication (compared by [words]) wins; otherwise the first series
 * link on the page.
 */
fun parseIsfdbSeries(html: String, title: String): SeriesHint? {
    val hits = CONTENT_SERIES.findAll(html).map {
        Triple(it.groupValues[1].decodeEntities().trim(), it.groupValues[2].decodeEntities().trim(),
            it.groupValues[3].toDoubleOrNull())
    }.toList()
    val (_, series, order) = hits.firstOrNull { words(it.first) == words(title) } ?: hits.firstOrNull() ?: return null
    return SeriesHint(series, order)
}

/**
 * &amp; is replaced last, so an escaped "&amp;lt;" ends as "&lt;" rather than "<".
 */
private fun String.decodeEntities(): String = replace(Regex("""&#(\d+);""")) {
    it.groupValues[1].toInt().toChar().toString()
}.replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
