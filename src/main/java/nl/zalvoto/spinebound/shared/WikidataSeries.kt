package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
        title: String,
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
                encode(query)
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
            encode(props) + "&" + "ids=" + ids.joinToString("%7C")
}

/** The series name on its own: the explicit series if given, else the one
 * inferred from the title. Null when it reads the same as the core title. */
fun seriesOnlyText(title: String, seriesName: String?): String? {
    val inferred = inferSeriesFromTitle(title)
    // The inferred core title is used when there is one; otherwise the whole title minus edition
    // noise.
    val core = (inferred?.first ?: stripEditionNoise(title)).trim()
    val series = seriesName?.trim()?.takeIf(String::isNotEmpty) ?: inferred?.second?.name
    // Compared by words, so a series that reads the same as the core title gives null.
    return series?.takeIf { words(it) != words(core) }
}

/** Title variants to search for: series plus core title (unless the series
 * reads as the core title), the core title, the original-language title, and
 * the series name on its own. Blanks removed, deduplicated by their words. */
fun searchTexts(title: String, originalTitle: String?, seriesName: String?): List<String> {
    val inferred = inferSeriesFromTitle(title)
    val core = (inferred?.first ?: stripEditionNoise(title)).trim()
    val series = seriesName?.trim()?.takeIf(String::isNotEmpty) ?: inferred?.second?.name
    // The order is search priority, and distinctBy keeps the first of several variants with the
    // same words.
    return listOfNotNull(
        series?.let { "$it $core" }?.takeIf { words(series) != words(core) },
        core,
        originalTitle?.trim(),
        series,
    ).filter(String::isNotBlank).distinctBy(::words)
}

private const val API = "https://www.wikidata.org/w/api.php"

/** Percent-encodes the UTF-8 bytes of [text], keeping unreserved characters. */
internal fun encode(text: String): String = text.encodeToByteArray().joinToString("") {
    // Bytes are signed, so masking gives 0..255; "é" becomes "%C3%A9".
    val c = it.toInt().and(0xFF).toChar()
    if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-_.~") c.toString()
    else "%${c.code.toString(16).uppercase().padStart(2, '0')}"
}

internal fun parseBooks(body: String): List<WikidataBook> =
    (Json.parseToJsonElement(body).jsonObject["entities"] as? JsonObject)?.mapNotNull { (id, value) ->
        val entity = value as? JsonObject ?: return@mapNotNull null
        // An entity without claims gives no book at all.
        val claims = entity["claims"] as? JsonObject ?: return@mapNotNull null
        // Series (P179) with the first numeric series ordinal (P1545) qualifier
        val memberships = claims.statements("P179").mapNotNull { statement ->
            val series = statement.entityId() ?: return@mapNotNull null
            ((statement["qualifiers"] as? JsonObject)?.get("P1545") as? JsonArray).orEmpty().firstNotNullOfOrNull { qualifier ->
                ((qualifier as? JsonObject)?.get("datavalue") as? JsonObject)
                    ?.get("value")?.let { it as? JsonPrimitive }?.contentOrNull?.trim()?.toDoubleOrNull()
            }?.let { series to it }
        }
        WikidataBook(
            id = id,
            labels = entity.labelTexts(),
            memberships = memberships,
            authorIds = claims.statements("P50").mapNotNull { it.entityId() },
        )
    }.orEmpty()

/**
 * Every returned id maps to a list, which is empty when the entity is not an object or has no
 * labels.
 */
internal fun parseNames(body: String): Map<String, List<String>> =
    (Json.parseToJsonElement(body).jsonObject["entities"] as? JsonObject)
        ?.mapValues { (_, value) -> (value as? JsonObject)?.labelTexts() ?: emptyList() }
        .orEmpty()

private fun JsonObject.statements(property: String): List<JsonObject> =
    (this[property] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

private fun JsonObject.entityId(): String? =
    (((this["mainsnak"] as? JsonObject)?.get("datavalue") as? JsonObject)?.get("value") as? JsonObject)
        ?.get("id")?.jsonPrimitive?.contentOrNull

/** Dutch and English labels, followed by Dutch and English aliases. */
private fun JsonObject.labelTexts(): List<String> =
    listOf("nl", "en").mapNotNull { ((this["labels"] as? JsonObject)?.get(it) as? JsonObject)?.get("value")?.jsonPrimitive?.contentOrNull } +
        listOf("nl", "en").flatMap { language ->
            ((this["aliases"] as? JsonObject)?.get(language) as? JsonArray).orEmpty()
                .mapNotNull { alias -> (alias as? JsonObject)?.get("value")?.jsonPrimitive?.contentOrNull }
        }

/**
 * The series of the first candidate that has books by one of [authors] with a
 * series membership. Several distinct memberships are ambiguous and give null.
 *
 * When the candidate is the series name itself ([seriesOnly]), the number is
 * left out.
 */
internal fun confidentSeries(
    candidates: List<String>,
    authors: List<String>,
    books: List<WikidataBook>,
    names: Map<String, List<String>>,
    seriesOnly: String? = null,
): SeriesHint? {
    // Blank keys are removed so an empty author name never matches.
    val wantedAuthors = authors.map(::authorMatchKey).filter(String::isNotEmpty).toSet()
    // Candidates are tried in order; the first with any membership decides, even when it is
    // ambiguous.
    candidates.map(::words).forEach { want ->
        val statements = books
            .filter { book ->
                book.labels.any { words(it) == want } &&
                    book.authorIds.any { author -> names[author].orEmpty().any { authorMatchKey(it) in wantedAuthors } }
            }
            .flatMap(WikidataBook::memberships)
            .distinct()
        // With no matching book that has a membership, the next candidate is tried.
        if (statements.isEmpty()) return@forEach
        // Pairs are distinct by series and number, so one series with two numbers is also
        // ambiguous.
        val membership = statements.singleOrNull() ?: return null
        // The Dutch label when present, else the English one, else the first alias.
        val series = names[membership.first]?.firstOrNull() ?: return null
        val number = membership.second.takeIf { want != seriesOnly?.let(::words) }
        return SeriesHint(series, number)
    }
    return null
}
