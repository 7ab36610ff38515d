package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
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

/**
 * Searches for cover art across Open Library, Google Books, Apple Books,
 * Hardcover, Goodreads and Google Images.
 */
class CoverSearch(
    private val http: HttpGet,
    /** Google Books API key; Google Books is skipped when it is null or blank. */
    private val googleBooksKey: String?,
    /** Extra headers sent with Google Books requests. */
    private val googleBooksHeaders: Map<String, String> = emptyMap(),
    /** Politeness throttle for Open Library (see RateLimiter). Null leaves requests unpaced. */
    private val openLibraryLimiter: RateLimiter? = null,
    /** Same, for Google Books. */
    private val googleBooksLimiter: RateLimiter? = null,
    /** Hardcover; searched only when connected. */
    private val hardcover: Hardcover? = null,
    /** Custom Search key/cx; null skips Google Images. */
    private val googleImages: GoogleImagesConfig? = null,
    /** Per-source timeout, so one slow API doesn't hold up the rest. */
    private val sourceTimeoutMillis: Long = 10_000,
) {
    /** Request and result caps per source. */
    private companion object {
        const val WORKS_ASKED = 2
        const val EDITIONS_ASKED = 50
        const val MAX_OPEN_LIBRARY = 16
        const val MAX_GOOGLE = 12
        const val MAX_APPLE = 8
    }

    /**
     * Every source in parallel, each batch delivered the moment it lands.
     * Order is the order the sources finish in.
     */
    fun searchBatches(title: String, author: String?, isbn: Isbn? = null): Flow<SourceBatch> =
        channelFlow {
            // Each source runs in its own coroutine and turns any failure into a batch, so one
            // source failing never cancels the others or the flow.
            fun source(
                source: CoverSource,
                search: suspend () -> List<CoverCandidate>,
            ) = launch {
                val batch = try {
                    SourceBatch(source, withTimeout(sourceTimeoutMillis) { search() })
                } catch (_: TimeoutCancellationException) {
                    SourceBatch(source, emptyList(), "timed out", retry = true)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    SourceBatch(
                        source, emptyList(),
                        e.message ?: e::class.simpleName.orEmpty(),
                        retry = e !is HttpStatusException ||
                            e.status !in 400..499 || e.status == 429,
                    )
                }
                // Sent outside withTimeout, so waiting on the collector never counts as a timeout.
                send(batch)
            }

            // cleaned title, and no author when it is blank
            val title = cleanCoverTitle(title)
            // A blank author becomes null and is left out of every query.
            val author = author?.trim()?.takeUnless(String::isEmpty)
            source(CoverSource.OPEN_LIBRARY) { openLibrary(title, author, isbn) }
            // no key in this build: reported, not failed
            if (!googleBooksKey.isNullOrBlank()) {
                source(CoverSource.GOOGLE_BOOKS) {
                    googleBooks(title, author, isbn, googleBooksKey)
                }
            } else {
                // Reported as a batch so callers see why this source is empty. Retry stays false,
                // since a retry cannot supply the key.
                send(
                    SourceBatch(
                        CoverSource.GOOGLE_BOOKS,
                        emptyList(),
                        "no API key in this build",
                    ),
                )
            }
            source(CoverSource.APPLE_BOOKS) { appleBooks(title, author) }
            // only when connected; otherwise say why it is missing
            hardcover?.takeIf { it.connected }?.let { conn ->
                source(CoverSource.HARDCOVER) {
                    conn.coverImages(isbn, title, author)
                        .map { CoverCandidate(it, CoverSource.HARDCOVER) }
                }
            } ?: send(
                SourceBatch(
                    CoverSource.HARDCOVER, emptyList(),
                    "not connected (Settings → Connections)",
                ),
            )
            // looked up by ISBN only
            if (isbn != null) {
                // With no ISBN, Goodreads sends no batch at all. Google Images does the same
                // without a config.
                source(CoverSource.GOODREADS) { goodreads(isbn) }
            }
            // only when a Custom Search config is set
            googleImages?.let { imgs ->
                source(CoverSource.GOOGLE_IMAGES) { googleImages(title, author, imgs) }
            }
        }

    /** One source's contribution — what it found and, if it failed, why. */
    data class SourceBatch(
        val source: CoverSource,
        /** What it found — empty when it failed or timed out. */
        val found: List<CoverCandidate>,
        /** Why it came back empty, or null when it didn't fail. */
        val error: String? = null,
        /** Whether a retry could succeed, as after a timeout or a transient server error. */
        val retry: Boolean = false,
    )

    /** The whole search at once, sorted by source. */
    suspend fun search(title: String, author: String?, isbn: Isbn? = null): CoverSearchResult {
        /**
         * Sorting by source before distinctBy means a URL found by several sources is credited to
         * the one that sorts first.
         */
        val batches = searchBatches(title, author, isbn).toList().sortedBy { it.source }
        return CoverSearchResult(
            batches.flatMap { it.found }.distinctBy { it.url },
            batches.mapNotNull { b -> b.error?.let { b.source to it } }.toMap(),
            batches.filter { it.retry }.map { it.source }.toSet(),
        )
    }

    private suspend fun openLibrary(title: String, author: String?, isbn: Isbn?): List<CoverCandidate> {
        val query = "title=${urlEncode(title)}" +
            (author?.let { "&author=${urlEncode(it)}" }.orEmpty())
        // All three works' cover ids are used, but only the first WORKS_ASKED get an editions
        // lookup.
        val works = get(
            "https://openlibrary.org/search.json?$query&fields=key,cover_i&limit=3",
            emptyMap(),
            openLibraryLimiter,
        )?.let(::parseOpenLibrarySearch).orEmpty()
        // priority order: the ISBN's exact edition, then the works' own
        // covers, then every other edition
        val editions = works.take(WORKS_ASKED)
            .flatMap { work ->
                get(
                    "https://openlibrary.org${work.key}/editions.json?limit=$EDITIONS_ASKED",
                    emptyMap(),
                    openLibraryLimiter,
                )?.let(::parseOpenLibraryEditions).orEmpty()
            }
        // Work covers come before edition covers, so they survive the cap. The ISBN URL is added
        // on top, giving at most 17 candidates.
        val coverIds = (works.mapNotNull { it.coverId } + editions).distinct()
            .take(MAX_OPEN_LIBRARY)
        return listOfNotNull(
            // ?default=false: no placeholder image when there is no cover
            isbn?.let { "https://covers.openlibrary.org/b/isbn/${it.isbn13}-L.jpg?default=false" },
        ).map { CoverCandidate(it, CoverSource.OPEN_LIBRARY) } +
            coverIds.map { CoverCandidate(openLibraryCoverUrl(it), CoverSource.OPEN_LIBRARY) }
    }

    private suspend fun googleBooks(
        title: String,
        author: String?,
        isbn: Isbn?,
        key: String,
    ): List<CoverCandidate> {
        val authorPart = author?.let { " inauthor:\"$it\"" }.orEmpty()
        val queries = listOfNotNull(
            isbn?.let { "isbn:${it.isbn13}" },
            "intitle:\"$title\"$authorPart",
        )
        return queries.flatMap { q ->
            // the separating space is encoded with the rest, so a '+' in the title stays %2B
            val encoded = urlEncode(q)
            // books only, up to 20 results per query
            val url = "https://www.googleapis.com/books/v1/volumes?" +
                "q=$encoded&maxResults=20&printType=books&key=$key"
            get(url, googleBooksHeaders, googleBooksLimiter)?.let(::parseGoogleVolumes).orEmpty()
        }.take(MAX_GOOGLE)
    }

    private suspend fun appleBooks(title: String, author: String?): List<CoverCandidate> {
        // the Dutch and US stores
        val term = urlEncode(listOfNotNull(title, author).joinToString(" "))
        // The cap applies after both stores, so "nl" results fill it first.
        return listOf("nl", "us").flatMap { country ->
            get(
                "https://itunes.apple.com/search?term=$term&media=ebook&limit=10&country=$country",
                emptyMap(),
                null,
            )?.let { parseAppleBooks(it, title) }.orEmpty()
        }.take(MAX_APPLE)
    }

    /** The Goodreads cover for this ISBN, via bookcover.longitood.com. */
    private suspend fun goodreads(isbn: Isbn): List<CoverCandidate> =
        get("https://bookcover.longitood.com/bookcover/${isbn.isbn13}", emptyMap(), null)
            ?.let { parseGoodreadsCover(it) }.orEmpty()

    /** Google Custom Search image results for the title and author. */
    private suspend fun googleImages(
        title: String,
        author: String?,
        config: GoogleImagesConfig,
    ): List<CoverCandidate> {
        val q = urlEncode(listOfNotNull(title, author, "book cover").joinToString(" "))
        val url = "https://www.googleapis.com/customsearch/v1?" +
            "key=${config.key}&cx=${config.cx}&searchType=image&num=10&safe=active&q=$q"
        return get(url, emptyMap(), null)?.let(::parseGoogleImages).orEmpty()
    }

    /** Paced by the given limiter, if any; a 429 tells the limiter to back off,
     * for the server's Retry-After when it gives one. */
    private suspend fun get(url: String, headers: Map<String, String>, limiter: RateLimiter?): String? {
        // This wait runs inside the caller's per-source timeout, so a long back-off can end as
        // "timed out".
        limiter?.acquire()
        return try {
            http.get(url, headers).also { limiter?.onSuccess() }
        } catch (e: HttpStatusException) {
            if (e.status == 429 && limiter != null) {
                // Seconds become milliseconds, e.g. Retry-After 30 gives 30000.
                limiter.onTooManyRequests(e.retryAfterSeconds?.let { it * 1000 })
            }
            // Rethrown after informing the limiter, so the source still reports the failure and
            // its retry flag.
            throw e
        }
    }

    /** An Open Library work: its key and, if it has one, its cover id. */
    class OpenLibraryWork(val key: String, val coverId: Long?)
}
