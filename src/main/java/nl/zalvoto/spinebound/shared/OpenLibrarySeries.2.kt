package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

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
