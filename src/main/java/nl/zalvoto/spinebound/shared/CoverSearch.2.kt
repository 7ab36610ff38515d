package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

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
        val query = "title=${title.urlEncode()}" +
            (author?.let { "&author=${it.urlEncode()}" }.orEmpty())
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
        val authorPart = author?.let { "+inauthor:\"$it\"" }.orEmpty()
        val queries = listOfNotNull(
            isbn?.let { "isbn:${it.isbn13}" },
            "intitle:\"$title\"$authorPart",
        )
        return queries.flatMap { q ->
            // the API wants '+' in the query spelled literally, not as %2B
            val encoded = q.urlEncode().replace("%2B", "+")
            // books only, up to 20 results per query
            val url = "https://www.googleapis.com/books/v1/volumes?" +
                "q=$encoded&maxResults=20&printType=books&key=$key"
            get(url, googleBooksHeaders, googleBooksLimiter)?.let(::parseGoogleVolumes).orEmpty()
        }.take(MAX_GOOGLE)
    }

    private suspend fun appleBooks(title: String, author: String?): List<CoverCandidate> {
        // the Dutch and US stores
        val term = listOfNotNull(title, author).joinToString(" ").urlEncode()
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
        val q = listOfNotNull(title, author, "book cover").joinToString(" ").urlEncode()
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
