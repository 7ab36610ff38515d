package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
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
