package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Finds the Open Library series a book belongs to and lists a series' members. Every request goes
 * through an optional shared [RateLimiter].
 *
 * Two paths:
 *
 * - **Single book ([forIsbn])** -- the edition JSON's `series` field and, failing that, the work's.
 *   Only series *references* (OL keys) are returned.
 * - **Whole series ([series])** -- `/series/{key}` for the name, then `/search.json?q=series_key:`
 *   for the members.
 *
 * Best-effort: a failed request or an odd payload yields `null`, and a missing page yields an empty
 * result.
 */
class OpenLibrarySeries(
    private val http: HttpGet,
    private val limiter: RateLimiter? = null,
) {
    /**
     * Series references ([OpenLibrarySeriesRef], key + raw `series_position`) for [isbn13]; empty = none found,
     * null = the lookup failed.
     */
    suspend fun forIsbn(isbn13: String): List<OpenLibrarySeriesRef>? = attempt {
        val edition = get("https://openlibrary.org/isbn/$isbn13.json") ?: return@attempt emptyList()
        val direct = parseSeriesRefs(edition)
        // Series on the edition win; the work is only fetched when the edition lists none.
        if (direct.isNotEmpty()) return@attempt direct

        val workKey = parseWorkKey(edition) ?: return@attempt emptyList()
        // The work key is appended straight after the host, so it must carry its own leading path.
        val work = get("https://openlibrary.org$workKey.json") ?: return@attempt emptyList()
        parseSeriesRefs(work)
    }

    /**
     * The series' [key] (the `"OL..L"` suffix), [OpenLibrarySeriesInfo.name] and its members.
     * Null when a request fails; a missing series page or one without a name yields an empty name and no
     * members. Members come from a single search page of at most 200 results.
     */
    suspend fun series(key: String): OpenLibrarySeriesInfo? = attempt {
        val seriesJson = get("https://openlibrary.org/series/$key.json")
        // Unparseable series JSON throws, and attempt turns that into null rather than an empty
        // name.
        val name = seriesJson?.let {
            (Json.parseToJsonElement(it).jsonObject["name"] as? JsonPrimitive)?.contentOrNull
        } ?: return@attempt OpenLibrarySeriesInfo(key, "", emptyList())
        val search = get("https://openlibrary.org/search.json?q=series_key:$key" +
            "&fields=key,title,author_name,series_key,series_position&limit=200") ?: ""
        OpenLibrarySeriesInfo(key, name.trim(), parseSeriesMembers(search, key))
    }

    /**
     * The *title* of [isbn13]'s work -- `null` when the chain dead-ends or a request fails.
     */
    suspend fun workTitle(isbn13: String): String? = attempt {
        val edition = get("https://openlibrary.org/isbn/$isbn13.json") ?: return@attempt null
        val workKey = parseWorkKey(edition) ?: return@attempt null
        val work = get("https://openlibrary.org$workKey.json") ?: return@attempt null
        (Json.parseToJsonElement(work).jsonObject["title"] as? JsonPrimitive)?.contentOrNull?.trim()
    }

    /** One throttled GET; reports a 429 to the limiter (honouring Retry-After) before rethrowing. */
    private suspend fun get(url: String): String? {
        limiter?.acquire()
        return try {
            val body = http.get(url, mapOf("Accept" to "application/json"))
            limiter?.onSuccess()
            body
        } catch (e: HttpStatusException) {
            // Retry-After is converted to milliseconds (30 s becomes 30_000); without the header
            // null is passed. The rethrow lets attempt turn the failure into null.
            if (e.status == 429) limiter?.onTooManyRequests(e.retryAfterSeconds?.times(1_000L))
            throw e
        }
    }

    /** Best-effort: transport failure / malformed payload -> null ("no metadata this round"),
     *  except cancellation, which keeps propagating. */
    private inline fun <T> attempt(block: () -> T?): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}

private const val OPEN_LIBRARY = "https://openlibrary.org"
/**
 * Takes the first run of digits, with an optional decimal part: "Vol 3" gives 3.0 and "#2" gives
 * 2.0. A sign is not matched.
 */
private val number = """\d+(\.\d+)?""".toRegex()

/** Every series a work belongs to. */
fun parseSeriesRefs(body: String): List<OpenLibrarySeriesRef> {
    val refs =
        (Json.parseToJsonElement(body).jsonObject["series"] as? JsonArray).orEmpty()
            .mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                // Keys come as paths, and only the last segment is kept. An entry without a usable
                // key is dropped.
                val seriesKey =
                    ((obj["series"] as? JsonObject)?.get("key") as? JsonPrimitive)?.contentOrNull
                        ?.substringAfterLast('/')
                        ?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                OpenLibrarySeriesRef(
                    key = seriesKey,
                    position = (obj["position"] as? JsonPrimitive)?.contentOrNull?.let { volumeNumber(it) },
                )
            }
    // A work may list the same series twice. The first entry, with its position, is kept.
    return refs.distinctBy { it.key }
}

/** The work an edition belongs to. */
fun parseWorkKey(edition: String): String? =
    ((Json.parseToJsonElement(edition).jsonObject["works"] as? JsonArray)?.firstOrNull()
        ?.let { it as? JsonObject }
        ?.get("key") as? JsonPrimitive)?.contentOrNull

/** Members of one series from an Open Library search response, ordered by position with unknown positions last. */
fun parseSeriesMembers(body: String, key: String): List<OpenLibrarySeriesMember> {
    if (body.isBlank()) return emptyList()
    // The sort is stable, so members with equal or unknown positions keep response order.
    return (Json.parseToJsonElement(body).jsonObject["docs"] as? JsonArray).orEmpty()
        .mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val workKey = (obj["key"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val title =
                (obj["title"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
            // Open Library positions are parallel to the series keys.
            val index = obj.strings("series_key").indexOf(key)
            // A doc that does not list this key gets index -1, so its position is null.
            OpenLibrarySeriesMember(
                workKey = workKey,
                title = title,
                authors = obj.strings("author_name"),
                position = obj.strings("series_position").getOrNull(index)?.let { volumeNumber(it) },
            )
        }.sortedWith(compareBy(nullsLast()) { it.position })
}

private fun JsonObject.strings(name: String): List<String> =
    (this[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

/** Open Library writes positions as text: "1", "0.5", "Vol 3", "#2"; take the number. */
fun volumeNumber(text: String): Double? =
    number.find(text)?.value?.toDoubleOrNull()?.takeIf { it in 0.0..100_000.0 }
