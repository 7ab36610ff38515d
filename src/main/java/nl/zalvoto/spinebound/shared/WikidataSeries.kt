package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WikidataSeries(private val http: HttpGet, private val limiter: RateLimiter? = null) {

    /**
     * Look the book up on Wikidata and return the series hint that [confidentSeries] settles on, as a
     * one-element list. Returns an empty list when there is nothing to search, no usable author, or no
     * confident hint, and null when a request or its parsing fails.
     */
    suspend fun find(
        title: String?,
        originalTitle: String?,
        authors: List<String>,
        seriesName: String? = null,
    ): List<SeriesHint>? {
        val qids = searchTexts(title, originalTitle, seriesName)
        if (qids.isEmpty()) return emptyList()
        // Without one author that yields a match key, no hint could be confirmed, so no requests
        // are made.
        if (authors.none { authorMatchKey(it).isNotEmpty() }) return emptyList()
        return try {
            // Candidate items are kept only when their matched text has the same words as a search text.
            val qidOrdinals = qids.map { qid -> words(qid) }
            // Each lookup is capped at 50 distinct ids, so any beyond that are dropped rather than
            // batched.
            val ids = qids.flatMap { qid -> search(qid, qidOrdinals) }.distinct().take(50)
            if (ids.isEmpty()) return emptyList()
            val booksBody = get(entitiesUrl(ids, "claims|labels")) ?: return emptyList()
            val books = parseBooks(booksBody)
            // Series and author entities referenced by the books, looked up for their names
            val refIds = books.flatMap { book -> book.memberships.map { it.first } + book.authorIds }
                .distinct().take(50)
            val names: Map<String, List<String>> =
                if (refIds.isEmpty()) emptyMap()
                else parseNames(get(entitiesUrl(refIds, "labels|aliases")) ?: "")
            val hint = confidentSeries(qids, authors, books, names, seriesOnlyText(title, seriesName))
            if (hint != null) listOf(hint) else emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null // offline or API error: give up quietly
        }
    }

    // The Wikidata item ids found for [query] whose matched text (or, failing that, label) has the same
    // words as one of [qidOrdinals].
    private suspend fun search(query: String, qidOrdinals: List<String>): List<String> {
        val url =
            "https://www.wikidata.org/w/api.php?action=wbsearchentities&type=item&limit=10&format=json&language=nl&uselang=nl&search=" +
                query.encode()
        val body = get(url) ?: return emptyList()
        return Json.parseToJsonElement(body).jsonObject["search"]?.jsonArray.orEmpty().mapNotNull { entry ->
            val item = entry as? JsonObject
            val matchedText = (item?.get("match") as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull
                ?: item?.get("label")?.jsonPrimitive?.contentOrNull
            val qid = item?.get("id")?.jsonPrimitive?.contentOrNull
            // Entries lacking an id or any matched text or label yield null and are dropped.
            qid.takeIf { matchedText != null && words(matchedText) in qidOrdinals }
        }
    }

    private suspend fun get(url: String): String? {
        // Every request, including failing ones, waits for the limiter first.
        limiter?.acquire()

        return try {
            http.get(url, mapOf("Accept" to "application/json")).also {
                limiter?.onSuccess()
            }
        } catch (e: HttpStatusException) {
            // A 429 asks the limiter to back off, converting Retry-After seconds to milliseconds
            // (30 s becomes 30000). The error is rethrown, so find returns null.
            if (e.status == 429) limiter?.onTooManyRequests(e.retryAfterSeconds?.times(1000))
            throw e
        }
    }

    private fun entitiesUrl(ids: List<String>, props: String): String =
        "https://www.wikidata.org/w/api.php?action=wbgetentities&format=json&languages=nl%7Cen&props=" +
            props.encode() + "&" + "ids=" + ids.joinToString("%7C")
}
