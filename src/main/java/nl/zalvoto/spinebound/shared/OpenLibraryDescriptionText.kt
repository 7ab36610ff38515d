package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Finds the Open Library work by ISBN, else by title and author, then fetches only its
 * description. Null when the search, the work or the description is missing.
 */
suspend fun openLibraryDescriptionText(
    isbn: Isbn?,
    title: String,
    author: String?,
    lookup: BookLookup,
): String? {
    // ISBN wins; title and author are sent only without one.
    val query = if (isbn != null) {
        "isbn=${isbn.isbn13}"
    } else {
        // A null author drops the parameter: "title=Dune" rather than "title=Dune&author=".
        val author = author?.let { "&author=${urlEncode(it)}" }.orEmpty()
        "title=${urlEncode(title)}$author"
    }
    // Only key and title are fetched; limit=5 caps how many titles are compared.
    val body = lookup.get("https://openlibrary.org/search.json?$query&fields=key,title&limit=5", emptyMap(), lookup.openLibraryLimiter)
        ?: return null
    val docs = with(lookup) { Json.parseToJsonElement(body).jsonObject.arr("docs") }.orEmpty().filterIsInstance<JsonObject>()
    // An ISBN search takes the first work; a title search needs a title with the same words.
    val key = (if (isbn != null)
        docs.firstOrNull()
    else
        docs.firstOrNull { words(with(lookup) { it.str("title") }.orEmpty()) == words(title) }
    )?.let { with(lookup) { it.str("key") } }?.takeIf { it.startsWith("/works/") } ?: return null
    val work = lookup.get("https://openlibrary.org$key.json", emptyMap(), lookup.openLibraryLimiter) ?: return null
    // The description is either a plain string or an object holding "value".
    return when (val description = Json.parseToJsonElement(work).jsonObject["description"]) {
        is JsonObject -> with(lookup) { description.str("value") }
        is JsonPrimitive -> description.contentOrNull
        else -> null
    }
}
