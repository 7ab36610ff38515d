package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/*
 * The pure, testable halves of the cover search: per-source response parsing, title cleanup,
 * URL keys, and the identity dedupe.
 */

/** Covers whose shorter edge is under this are upscale noise, not covers. */
const val MIN_COVER_EDGE = 200

/**
 * Identity-level dedupe: drop candidates whose shorter edge is under [MIN_COVER_EDGE], then keep
 * the first occurrence of each content hash, so an earlier winner is never replaced by the same
 * image from a later source.
 */
fun <T> dedupeCovers(fetched: List<FetchedCover<T>>): List<FetchedCover<T>> =
    fetched
        .filter { minOf(it.width, it.height) >= MIN_COVER_EDGE }
        .distinctBy { it.hash }

// ── Title cleanup (pure) ───────────────────────────────────────────────────────

/**
 * Query-optimizing title cleanup (lookup side only — the user's on-screen title stays intact).
 * Strips parenthesised / bracketed noise and cuts at the first subtitle colon, so the result is a
 * strong search signal instead of catalog noise. Falls back to the raw title if cleaning erases
 * it entirely.
 */
fun cleanCoverTitle(title: String): String {
    // Cuts from the first "(" or "[" to the end of the string, not just the bracketed part: "Dune
    // (Deluxe) Part 2" becomes "Dune".
    val stripped = title.replace(Regex("""\s*[(\[].*"""), "")
    val head = stripped.substringBefore(":").trim()
    // A title that starts with "(" or ":" cleans to empty and falls back to the trimmed original.
    return head.ifEmpty { title.trim() }
}

// ── Image-URL dedupe key (pure) ────────────────────────────────────────────────

/**
 * Stable identity for an image *URL from a search response*: the underlying asset, not the URL's
 * per-response tokens. De-keys Google Books (`gb:ID`), Open Library (`ol:ID`), or falls back to the
 * lowercased, query-stripped `host+path` — so query-param noise never defeats the dedupe (distinct
 * from [dedupeCovers]'s content-hash identity).
 */
fun coverUrlKey(url: String): String {
    // Dropping the fragment first keeps it out of both the id match and the host+path key.
    val base = url.substringBefore("#")
    Regex("""[?&]id=([^&]+)""").find(base)?.let { if ("books.google" in base) return "gb:${it.groupValues[1]}" }
    // Every size suffix of one id (-M, -L) shares the key "ol:123".
    Regex("""covers\.openlibrary\.org/b/id/(\d+)""").find(base)?.let { return "ol:${it.groupValues[1]}" }
    return base.substringAfter("://").substringBefore("?").lowercase()
}

// ── Open Library (parsers + URL construction) ──────────────────────────────────

/**
 * The large Open Library cover for a `cover_i` id, built client-side instead of resolved via the
 * covers API. `default=false` asks for a missing id to fail rather than return a placeholder image.
 */
fun openLibraryCoverUrl(id: Long): String =
    "https://covers.openlibrary.org/b/id/$id-L.jpg?default=false"

/**
 * Open Library work-search parser: each doc contributes its `/works/` key and, when present, a
 * positive `cover_i`. Docs without a work key are dropped.
 */
fun parseOpenLibrarySearch(body: String): List<CoverSearch.OpenLibraryWork> {
    // Malformed JSON or a non-object root throws instead of returning an empty list.
    val root = Json.parseToJsonElement(body).jsonObject
    return (root.arr("docs") ?: emptyList()).mapNotNull { el ->
        val doc = el as? JsonObject ?: return@mapNotNull null
        val key = doc.str("key")?.takeIf { it.startsWith("/works/") } ?: return@mapNotNull null
        // Zero, negative or non-integer cover_i values become null, so the work stays with no
        // cover id.
        CoverSearch.OpenLibraryWork(key, doc.str("cover_i")?.toLongOrNull()?.takeIf { it > 0 })
    }
}

/**
 * Open Library work-editions parser: the positive cover ids of every entry's `covers`, in order.
 */
fun parseOpenLibraryEditions(body: String): List<Long> {
    val root = Json.parseToJsonElement(body).jsonObject
    // Order and duplicates are kept. Non-numeric and non-positive ids are dropped.
    return (root.arr("entries") ?: emptyList())
        .flatMap { (it as? JsonObject)?.arr("covers").orEmpty() }
        .mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull()?.takeIf { id -> id > 0 } }
}

// ── Google Books (parser) ──────────────────────────────────────────────────────

/**
 * Google Books volumes parser: the best `imageLinks` rung (extraLarge → smallThumbnail), coerced
 * to https, with `&edge=curl` stripped. When the zoom is rewritten to `3` the unzoomed URL is kept
 * as the candidate's fallback. A volume with no image links yields nothing.
 */
fun parseGoogleVolumes(body: String): List<CoverCandidate> {
    val root = Json.parseToJsonElement(body).jsonObject
    return (root.arr("items") ?: emptyList()).mapNotNull { el ->
        val volumeInfo = (el as? JsonObject)?.get("volumeInfo") as? JsonObject
        val links = volumeInfo?.get("imageLinks") as? JsonObject ?: return@mapNotNull null
        // The first rung present wins, so a larger image is always preferred.
        val raw = listOf("extraLarge", "large", "medium", "small", "thumbnail", "smallThumbnail")
            .firstNotNullOfOrNull { links.str(it) } ?: return@mapNotNull null
        var url = raw.replace("http://", "https://").replace("&edge=curl", "")
        // Example: "zoom=1" becomes "zoom=3" with the original as fallback. A URL already at
        // zoom=3, or with no zoom, gets no fallback.
        val wide = url.replace(Regex("""zoom=\d"""), "zoom=3")
        if (wide != url) CoverCandidate(wide, CoverSource.GOOGLE_BOOKS, url)
        else CoverCandidate(url, CoverSource.GOOGLE_BOOKS)
    }
}

// ── Apple Books iTunes (parser) ────────────────────────────────────────────────

/**
 * Apple Books parser: for results whose `trackName` contains [title] (ignoring case), maps
 * `artworkUrl100` → the 1200px rung plus a 600px fallback from the same asset (an unmappable URL
 * shape contributes nothing).
 */
fun parseAppleBooks(body: String, title: String): List<CoverCandidate> {
    val root = Json.parseToJsonElement(body).jsonObject
    return (root.arr("results") ?: emptyList()).mapNotNull { el ->
        val result = el as? JsonObject ?: return@mapNotNull null
        // An empty title matches every result. A missing trackName matches only an empty title.
        if (!((result.str("trackName") ?: "").contains(title, ignoreCase = true))) return@mapNotNull null
        val art = result.str("artworkUrl100") ?: return@mapNotNull null
        // Example: ".../100x100bb.jpg" becomes ".../1200x1200bb.jpg" with ".../600x600bb.jpg" as
        // fallback.
        if (!art.contains(Regex("""/\d+x\d+bb\."""))) return@mapNotNull null
        CoverCandidate(
            art.replace(Regex("""/\d+x\d+bb\."""), "/1200x1200bb."),
            CoverSource.APPLE_BOOKS,
            art.replace(Regex("""/\d+x\d+bb\."""), "/600x600bb."),
        )
    }
}

// ── Hardcover (parser) ─────────────────────────────────────────────────────────

/**
 * Hardcover GraphQL `data` parser: the image URLs of the editions, limited to http(s) images whose
 * *smaller* dimension meets [MIN_COVER_EDGE] (a missing dimension counts as Int.MAX_VALUE). A
 * missing `image` is skipped.
 */
fun parseHardcoverImages(data: JsonObject): List<String> =
    (data.arr("editions") ?: emptyList()).mapNotNull { el ->
        val image = (el as? JsonObject)?.get("image") as? JsonObject ?: return@mapNotNull null
        // An image with neither dimension passes. With one dimension, that dimension alone
        // decides.
        val minEdge = minOf(image.str("width")?.toIntOrNull() ?: Int.MAX_VALUE, image.str("height")?.toIntOrNull() ?: Int.MAX_VALUE)
        // The "http" prefix also admits https URLs.
        image.str("url")?.takeIf { it.startsWith("http") && minEdge >= MIN_COVER_EDGE }
    }

// ── Goodreads (parser) ─────────────────────────────────────────────────────────

/**
 * Goodreads parser: the `url` of `{"url": "…"}`, coerced to https. A missing or non-http `url`
 * yields nothing.
 */
fun parseGoodreadsCover(body: String): List<CoverCandidate> {
    val url = Json.parseToJsonElement(body).jsonObject.str("url")?.takeIf { it.startsWith("http") } ?: return emptyList()
    return listOfNotNull(url).map { CoverCandidate(it.replace("http://", "https://"), CoverSource.GOODREADS) }
}

// ── Google Images (parser) ─────────────────────────────────────────────────────

/**
 * Google Images parser: `items[]` each yield their `link`; items whose attached image metadata
 * doesn't clear [MIN_COVER_EDGE] (missing metadata → Int.MAX_VALUE, trusting the link) are dropped.
 */
fun parseGoogleImages(body: String): List<CoverCandidate> {
    val root = Json.parseToJsonElement(body).jsonObject
    return (root.arr("items") ?: emptyList()).mapNotNull { el ->
        val item = el as? JsonObject ?: return@mapNotNull null
        val link = item.str("link")?.takeIf { it.startsWith("http") } ?: return@mapNotNull null
        val image = item["image"] as? JsonObject
        val width = image?.str("width")?.toIntOrNull() ?: Int.MAX_VALUE
        val height = image?.str("height")?.toIntOrNull() ?: Int.MAX_VALUE
        // Items with no image metadata pass, trusting the link.
        if (minOf(width, height) < MIN_COVER_EDGE) return@mapNotNull null
        CoverCandidate(link.replace("http://", "https://"), CoverSource.GOOGLE_IMAGES)
    }
}

// ── JSON field helpers ─────────────────────────────────────────────────────────

private fun JsonObject.str(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/**
 * Null for a missing key, a JSON null or a non-array value, so callers fall back to an empty list.
 */
private fun JsonObject.arr(key: String) = get(key) as? JsonArray

/** Minimal RFC-3986 query-value encoder for `commonMain` (covers normal titles/queries). */
internal fun urlEncode(s: String): String = buildString {
    // Encodes UTF-8 bytes, so "é" becomes "%C3%A9" and a space becomes "%20".
    for (b in s.encodeToByteArray()) {
        // Masking maps signed bytes to 0–255. Without it, non-ASCII bytes yield negative codes and
        // wrong hex.
        val c = b.toInt().and(0xff).toChar()
        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-_.~") {
            append(c)
        } else {
            append('%')
            // Padding keeps bytes below 0x10 two digits wide: newline becomes "%0A".
            append(c.code.toString(16).uppercase().padStart(2, '0'))
        }
    }
}
