package nl.zalvoto.spinebound.shared

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// ── Shared lookup plumbing ──────────────────────────────────────────────────
// The network helper the lookup steps use, plus the small helpers they share.

/**
 * Whether another try of a failed lookup may succeed.
 *
 * - [HardcoverTokenRejected] is permanent — every try would fail the same way.
 * - [HttpStatusException] 4xx (except 429) means the *request* is bad. The
 *   server answered; asking again gives the same answer.
 * - Everything else (5xx, 429, I/O errors, …) may pass on a retry.
 */
internal fun Exception.mayPassOnRetry(): Boolean = when (this) {
    is HardcoverTokenRejected -> false
    is HttpStatusException -> status !in 400..499 || status == 429
    else -> true
}

/**
 * User-facing reason Hardcover was not asked: its token was rejected, or there
 * is no Hardcover connection at all.
 */
internal fun HardcoverBooks?.whyNotAsked(): String = if (this?.tokenRejected == true)
    HardcoverTokenRejected().message!!
else
    "not connected (Settings → Connections)"

/** Percent-encode for a query string (everything but unreserved `A-Za-z0-9-_.~`). */
internal fun urlEncode(text: String): String = buildString {
    // UTF-8 bytes, so "é" becomes "%C3%A9".
    for (b in text.encodeToByteArray()) {
        // Mask because Byte is signed; otherwise 0xC3 would print as "FFC3".
        val c = (b.toInt() and 0xFF).toChar()
        // Bytes ≥ 0x80 never pass, so multi-byte chars are always escaped; padding turns a newline
        // into "%0A".
        if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-_.~") append(c)
        else append('%').append(c.code.toString(16).uppercase().padStart(2, '0'))
    }
}

/**
 * Open Library's cover CDN for a book, addressed by ISBN. `?default=false` makes
 * a miss return 404 rather than a placeholder image.
 */
internal fun openLibraryCoverUrl(isbn: Isbn): String =
    "https://covers.openlibrary.org/b/isbn/${isbn.isbn13}-L.jpg?default=false"

/** Falls back to the ISBN cover when the book has an ISBN but no cover URL of its own. */
fun BookData.withIsbnCover(): BookData = if (coverUrl == null && isbn != null)
    /**
     * An existing coverUrl is never replaced.
     */
    copy(coverUrl = openLibraryCoverUrl(isbn))
else this

/** ISO 639-2 (3-letter) or long name → ISO 639-1 (2-letter) code. */
fun languageCode(raw: String?): String? = when (val v = raw?.trim()?.lowercase()?.ifEmpty { null }) {
    // Blank input gives null; unknown values keep two letters, e.g. "spa" → "sp".
    null -> null
    "eng", "english" -> "en"
    "dut", "nld", "dutch" -> "nl"
    "fre", "fra", "french" -> "fr"
    "ger", "deu", "german" -> "de"
    else -> v.take(2)
}

class BookLookup(
    private val http: HttpGet,
    private val googleBooksKey: String?,
    private val googleBooksHeaders: Map<String, String> = emptyMap(),
    private val hardcover: HardcoverBooks? = null,
    internal val openLibraryLimiter: RateLimiter? = null,
    private val googleBooksLimiter: RateLimiter? = null,
    private val onHardcoverSeries: (Isbn, List<SeriesHint>) -> Unit = { _, _ -> },
) {

    // Open Library is asked first, then Google Books when needed, then Hardcover. The result
    // reports which sources failed or were unavailable.
    suspend fun lookup(
        isbn: Isbn,
        askGoogleForCover: Boolean = true,
        askHardcover: (BookData?) -> Boolean = { true },
    ): LookupResult {
        // One Attempts for the whole lookup, so the result reports every source that was tried.
        val attempts = Attempts()

        // Open Library's edition record first; its search index is only a fallback.
        // Whether the answer came from the search index, which may describe a sibling edition.
        var fromSearch = false
        val wanted = isbn.registrationLanguage()
        val openLibrary = attempts.attempt(LookupSource.OPEN_LIBRARY) {
            // The search index is asked only when the edition record gave nothing, so fromSearch
            // is true only for a search-index answer.
            openLibraryEdition(isbn) ?: openLibrarySearch(isbn)?.also { fromSearch = true }
        }

        // Google Books is only asked when Open Library found nothing or its answer is suspect.
        val suspicious = openLibrary?.suspectUnlabelled(fromSearch, wanted) ?: false
        // A trustworthy Open Library answer means Google Books is never asked.
        val google = if (openLibrary != null && !suspicious) {
            null
        } else if (googleBooksKey.isNullOrBlank()) {
            // Recorded as a failure without a request, so the caller can tell that Google Books
            // was not consulted.
            attempts.failed[LookupSource.GOOGLE_BOOKS] = "no API key in this build"
            null
        } else {
            attempts.attempt(LookupSource.GOOGLE_BOOKS) { googleBooks(isbn, googleBooksKey) }
        }

        // Prefer the candidate in the wanted language, then one that is not suspect,
        //   then the first one (Open Library before Google Books).
        val candidates = listOfNotNull(openLibrary, google)
        // Google Books' answer wins over Open Library's only when it is in the wanted language, or
        // when it is the only one that is not suspect.
        val picked = wanted?.let { code -> candidates.firstOrNull { it.language == code } }
            ?: candidates.firstOrNull { !it.suspectUnlabelled(fromSearch, wanted) }
            ?: candidates.firstOrNull()

        // When another source replaced an Open Library search answer with a different title,
        //   keep Open Library's title as the original title.
        val chosen = if (openLibrary == null || picked == null || picked === openLibrary ||
            !fromSearch || picked.originalTitle != null ||
            words(openLibrary.title) == words(picked.title)) {
            picked
        } else {
            // Reached only when Google Books' answer replaced an Open Library search answer whose
            // words differ and which has no original title of its own.
            picked.copy(originalTitle = openLibrary.title)
        }

        // And finally call Hardcover for cover, description, labels, series info
        val reader = hardcover?.takeIf { it.connected }
        // A missing Hardcover is recorded as a failure only when no other source answered either.
        if (reader == null && chosen == null) {
            attempts.failed[LookupSource.HARDCOVER] = hardcover.whyNotAsked()
        }
        // The caller can decline Hardcover after seeing the picked answer.
        val hc = if (reader == null || !askHardcover(chosen)) null else {
            // When there's no match on isbn for Hardcover
            //   try again with the title of the OpenLibrary/Google Books book
            //   try again with the original title of the book
            attempts.attempt(LookupSource.HARDCOVER) {
                findWithFallback(
                    reader, isbn,
                    chosen?.title, chosen?.originalTitle, chosen?.authors?.firstOrNull(),
                )?.toBookData(isbn)
            }
        }

        // OpenLibrary/GoogleBooks data takes precedence over Hardcover data,
        //   except when it is suspect and Hardcover has the wanted language:
        //   then Hardcover's title and language take precedence.
        val merged = when {
            chosen == null -> hc
            hc == null -> chosen
            // Hardcover's title and language win only for a suspect answer when Hardcover carries
            // exactly the wanted language. Authors, cover, description and labels still come from
            // the picked answer first.
            chosen.suspectUnlabelled(fromSearch, wanted) && wanted != null &&
                hc.language == wanted -> chosen.copy(
                title = hc.title,
                authors = chosen.authors.ifEmpty { hc.authors },
                coverUrl = chosen.coverUrl ?: hc.coverUrl,
                series = hc.series,
                language = hc.language,
                labels = chosen.labels + hc.labels,
                description = chosen.description ?: hc.description,
                originalTitle = hc.originalTitle,
            )

            else -> chosen.copy(
                authors = chosen.authors.ifEmpty { hc.authors },
                coverUrl = chosen.coverUrl ?: hc.coverUrl,
                series = hc.series,
                language = chosen.language ?: hc.language,
                labels = chosen.labels + hc.labels,
                description = chosen.description ?: hc.description,
                originalTitle = hc.originalTitle,
            )
        }

        return when (merged) {
            null -> LookupResult.NotFound(attempts.failed, attempts.unavailable)
            else -> LookupResult.Found(
                withCoverFallback(merged, isbn, askGoogleForCover),
                attempts.failed,
                attempts.unavailable
            )
        }
    }

    /**
     * Whether [this] answer may describe another edition than the one in the [wanted] language:
     * a known language that differs, or no language at all on an Open Library answer that came
     * from the search index.
     */
    private fun BookData.suspectUnlabelled(fromSearch: Boolean, wanted: String?): Boolean =
        when {
            // A known language is suspect only when a wanted language is known and differs: with
            // "nl" wanted, "en" is suspect and "nl" is not. An answer with no language is suspect
            // only when it is an Open Library answer and this lookup's Open Library answer came
            // from the search index.
            language != null -> wanted != null && language != wanted
            else -> fromSearch && source == LookupSource.OPEN_LIBRARY
        }

    /**
     * Open Library's subject labels for a book. `null` when Open Library could not be asked,
     * empty when it has none.
     */
    suspend fun workLabels(isbn: Isbn): List<SourceLabel>? {
        val attempts = Attempts()
        val data = attempts.attempt(LookupSource.OPEN_LIBRARY) { openLibrarySearch(isbn) }
        // asked and not answered is not the same as asked and told nothing
        if (LookupSource.OPEN_LIBRARY in attempts.unavailable) return null
        return data?.labels.orEmpty()
    }

    /**
     * Google Books' categories for an edition: by ISBN when [byIsbn], and by the exact
     * Dutch title and author when that gave none. `null` when Google Books could not be asked.
     */
    suspend fun googleLabels(
        isbn: Isbn,
        byIsbn: Boolean,
        dutchTitle: String?,
        author: String?,
    ): List<SourceLabel>? {
        // Without a key the answer is an empty list, not null. Null means only that Google Books
        // was tried and could not be asked.
        val key = googleBooksKey?.takeIf { it.isNotBlank() } ?: return emptyList()
        val attempts = Attempts()
        var labels = if (byIsbn) {
            attempts.attempt(LookupSource.GOOGLE_BOOKS) { googleBooks(isbn, key) }?.labels.orEmpty()
        } else emptyList()
        // The title query is skipped once Google Books proved unavailable, so a failing service is
        // not asked twice.
        if (labels.isEmpty() && dutchTitle != null && LookupSource.GOOGLE_BOOKS !in attempts.unavailable) {
            // the title has to match word for word
            val query = "intitle:\"$dutchTitle\"" + (author?.let { " inauthor:\"$it\"" } ?: "")
            // Restricted to Dutch results. Labels of every hit whose title matches word for word
            // are collected, not only those of the first hit.
            attempts.attempt(LookupSource.GOOGLE_BOOKS) {
                googleBooksFreeText(query, key, "&langRestrict=nl")
            }
                ?.filter { words(it.title) == words(dutchTitle) }
                ?.forEach { labels = labels + it.labels }
        }
        return if (LookupSource.GOOGLE_BOOKS in attempts.unavailable) null else labels
    }

    /**
     * Open Library's description for a book. `null` when Open Library could not be asked,
     * empty when it has none.
     */
    suspend fun openLibraryDescription(isbn: Isbn, title: String?, author: String?):
            String? {
        val attempts = Attempts()
        val description = attempts.attempt(LookupSource.OPEN_LIBRARY) {
            openLibraryDescriptionText(isbn, title.orEmpty(), author, this)
        }
        // Null means Open Library could not be asked; "" means it was asked and had no
        // description.
        return if (LookupSource.OPEN_LIBRARY in attempts.unavailable) null else description ?: ""
    }

    /**
     * Google Books' description for a book: by ISBN first, then by the exact Dutch title
     * and author. `null` when Google Books could not be asked, empty when there is no key
     * or no description.
     */
    suspend fun googleDescription(isbn: Isbn?, dutchTitle: String?, author: String?):
            String? {
        // Without a key the answer is "", not null.
        val key = googleBooksKey?.takeIf { it.isNotBlank() } ?: return ""
        val attempts = Attempts()
        val byIsbn = if (isbn != null) attempts.attempt(LookupSource.GOOGLE_BOOKS) {
            googleBooks(isbn, key)
        }?.description else null
        // A blank description by ISBN counts as none and triggers the title query.
        val description = if (byIsbn.isNullOrBlank() && dutchTitle != null &&
            LookupSource.GOOGLE_BOOKS !in attempts.unavailable) {
            val query =
                "intitle:\"$dutchTitle\"" + (author?.let { " inauthor:\"$it\"" } ?: "")
            attempts.attempt(LookupSource.GOOGLE_BOOKS) {
                googleBooksFreeText(query, key, "&langRestrict=nl")
            }
                ?.filter { words(it.title) == words(dutchTitle) }
                ?.firstNotNullOfOrNull { it.description?.takeIf { d -> d.isNotBlank() } }
        } else byIsbn
        return if (LookupSource.GOOGLE_BOOKS in attempts.unavailable) null else description ?: ""
    }

    /**
     * The binding and page count of an edition, from Open Library, with Google Books asked
     * for the page count when Open Library has none.
     *
     * `null` means a source that was needed could not be asked and the facts are unknown.
     */
    suspend fun edition(isbn: Isbn): Edition? {
        val attempts = Attempts()
        val record = attempts.attempt(LookupSource.OPEN_LIBRARY) {
            get("https://openlibrary.org/isbn/${isbn.isbn13}.json", emptyMap(), openLibraryLimiter)
                ?.let { Json.parseToJsonElement(it).jsonObject }
        }
        // When Open Library could not be asked, null is returned even though Google Books might
        // know the page count.
        if (LookupSource.OPEN_LIBRARY in attempts.unavailable) return null
        val format = record?.str("physical_format")?.let { bookFormat(it) }
        // A page count of 0 or less, or one that is not a number, counts as none and sends the
        // question on to Google Books.
        val openLibraryPages = record?.str("number_of_pages")?.toIntOrNull()?.takeIf { it > 0 }
        // Google Books is asked only when Open Library has no usable page count.
        if (openLibraryPages != null) return Edition(openLibraryPages, format)
        val key = googleBooksKey?.takeIf { it.isNotBlank() }
            ?: return Edition(null, format)
        val googlePages = attempts.attempt(LookupSource.GOOGLE_BOOKS) {
            googleVolumeInfo(isbn, key)?.str("pageCount")?.toIntOrNull()?.takeIf { it > 0 }
        }
        return if (LookupSource.GOOGLE_BOOKS in attempts.unavailable) null
        else Edition(googlePages, format)
    }

    /**
     * Hardcover's description for a book, or `null` when Hardcover is not connected or
     * has none.
     */
    suspend fun hardcoverDescription(isbn: Isbn, title: String?, author: String?): String? {
        val reader = hardcover?.takeIf { it.connected } ?: return null
        val attempts = Attempts()
        return attempts.attempt(LookupSource.HARDCOVER) {
            reader.find(isbn, title, author)
        }?.description
    }

    // Open Library's title hits, followed by at most one Hardcover match.
    suspend fun search(title: String, author: String?): SearchResult {
        val attempts = Attempts()
        val openLibrary = attempts.attempt(LookupSource.OPEN_LIBRARY) {
            openLibraryByTitle(title, author)
        }.orEmpty()
        val reader = hardcover?.takeIf { it.connected }
        // Records why Hardcover was not asked, so a missing Hardcover hit is not mistaken for a
        // book it lacks.
        if (reader == null) attempts.failed[LookupSource.HARDCOVER] = hardcover.whyNotAsked()
        val hc = reader?.let { attempts.attempt(LookupSource.HARDCOVER) { searchMatch(it, title, author) } }
        return SearchResult(openLibrary + listOfNotNull(hc), attempts.failed, attempts.unavailable)
    }

    /**
     * Free-text search in Open Library and Google Books, one result per title and
     * first author.
     */
    suspend fun searchOnline(query: String): SearchResult {
        val attempts = Attempts()
        // Open Library results come first, so distinctBy below keeps the Open Library copy of a
        // duplicate. For example, "Dune " and "dune" by the same first author collapse into one
        // entry.
        val openLibrary = attempts.attempt(LookupSource.OPEN_LIBRARY) {
            openLibraryFreeText(query)
        }.orEmpty()
        val googleBooks = if (googleBooksKey.isNullOrBlank()) {
            attempts.failed[LookupSource.GOOGLE_BOOKS] = "no API key in this build"
            emptyList()
        } else attempts.attempt(LookupSource.GOOGLE_BOOKS) {
            googleBooksFreeText(query, googleBooksKey)
        }.orEmpty()
        // The same book from both catalogues is listed once.
        val books = (openLibrary + googleBooks)
            .distinctBy { it.title.lowercase().trim() to it.authors.firstOrNull()?.lowercase()?.trim() }
            .map { it.withIsbnCover() }
        return SearchResult(books, attempts.failed, attempts.unavailable)
    }

    /**
     * Fills in the series of a book that has none from Hardcover, along with missing
     * authors, a missing cover, extra labels and the original title.
     */
    suspend fun withSeries(data: BookData): BookData {
        val reader = hardcover?.takeIf { it.connected } ?: return data
        // no question wasted on a book that already carries one
        if (data.series.isNotEmpty()) return data
        val attempts = Attempts()
        val found = attempts.attempt(LookupSource.HARDCOVER) {
            findWithFallback(reader, data.isbn, data.title, data.originalTitle, data.authors.firstOrNull())
        } ?: return data
        // Hardcover's title replaces any original title the data already had.
        return data.copy(
            authors = data.authors.ifEmpty { found.authors },
            coverUrl = data.coverUrl ?: found.coverUrl,
            series = found.series,
            labels = data.labels + found.labels,
            originalTitle = found.title,
        )
    }

    /**
     * Hardcover's record for a book, or `null` when Hardcover is not connected or found
     * nothing.
     */
    suspend fun hardcoverBook(
        isbn: Isbn,
        title: String?,
        author: String?,
        originalTitle: String? = null,
    ): HardcoverBook? {
        val reader = hardcover?.takeIf { it.connected } ?: return null
        return Attempts().attempt(LookupSource.HARDCOVER) {
            findWithFallback(reader, isbn, title, originalTitle, author)
        }
    }

    /**
     * Finds a book on Hardcover by ISBN, title and author, and otherwise under at most two
     * fallback titles with the author. A series found for a known ISBN is reported.
     */
    private suspend fun findWithFallback(
        reader: HardcoverBooks,
        isbn: Isbn?,
        title: String?, originalTitle: String?, author: String?,
    ): HardcoverBook? {
        // The fallback needs both a title and a non-blank author. At most two fallback titles are
        // tried, and they are searched without the ISBN.
        val found = reader.find(isbn, title, author)
            ?: if (title == null || author.isNullOrBlank()) null
            else fallbackTitles(title, originalTitle).take(2)
                .firstNotNullOfOrNull { candidate -> reader.find(null, candidate, author) }
        // Series are reported only for a known ISBN, so the callback always gets a real ISBN.
        if (found != null && isbn != null && found.series.isNotEmpty()) {
            onHardcoverSeries(isbn, found.series)
        }
        return found
    }

    /**
     * Open Library's search hit for a title and author whose title matches word for word.
     */
    suspend fun findByTitle(title: String, author: String?): BookData? =
        Attempts().attempt(LookupSource.OPEN_LIBRARY) {
            // The title must match word for word; otherwise the answer is null.
            openLibraryByTitle(title, author).firstOrNull { words(it.title) == words(title) }
        }

    /**
     * The volumes of a series on Hardcover. `null` when Hardcover is not connected or gave
     * no answer.
     */
    suspend fun seriesVolumes(name: String, authors: Collection<String>): List<HardcoverVolume>? {
        val reader = hardcover?.takeIf { it.connected } ?: return null
        return Attempts().attempt(LookupSource.HARDCOVER) { reader.seriesVolumes(null, name, authors) }
    }

    private suspend fun openLibraryFreeText(query: String): List<BookData> {
        val body = get(
            "https://openlibrary.org/search.json" +
                    "?q=${urlEncode(query)}" +
                "&fields=key,title,author_name,cover_i,cover_edition_key,isbn,first_publish_year,subject" +
                "&limit=10",
            emptyMap(), openLibraryLimiter,
        ) ?: return emptyList()
        // A body without docs gives an empty list rather than an error.
        val docs = Json.parseToJsonElement(body).jsonObject.arr("docs") ?: return emptyList()
        return docs.mapNotNull { element ->
            val doc = (element as? JsonObject) ?: return@mapNotNull null
            val docTitle = doc.str("title") ?: return@mapNotNull null
            val authors = doc.arr("author_name")?.map { it.jsonPrimitive.content } ?: emptyList()
            // Takes the first entry that parses as an ISBN and skips the rest.
            val isbn = doc.arr("isbn")?.asSequence()
                ?.mapNotNull { Isbn.parse(it.jsonPrimitive.content) }?.firstOrNull()
            // With default=false, Open Library answers 404 instead of a blank placeholder when no
            // cover exists.
            val coverUrl = doc.str("cover_i")
                ?.let { "https://covers.openlibrary.org/b/id/$it-L.jpg?default=false" }
            BookData(
                title = docTitle, authors = authors, isbn = isbn, coverUrl = coverUrl,
                openLibraryId = doc.str("cover_edition_key") ?: doc.str("key"),
                source = LookupSource.OPEN_LIBRARY,
                year = doc.str("first_publish_year")?.toIntOrNull(),
                labels = doc.subjects(),
            )
        }
    }

    private suspend fun googleBooksFreeText(
        query: String, key: String, extraParams: String = "",
    ): List<BookData> {
        val body = get(
            "https://www.googleapis.com/books/v1/volumes" +
                "?q=${urlEncode(query)}" +
                "&maxResults=10&printType=books$extraParams" +
                "&key=$key",
            googleBooksHeaders, googleBooksLimiter,
        ) ?: return emptyList()
        val items = Json.parseToJsonElement(body).jsonObject.arr("items") ?: return emptyList()
        return items.mapNotNull { element ->
            val volume = (element as? JsonObject) ?: return@mapNotNull null
            val info = volume.obj("volumeInfo") ?: return@mapNotNull null
            val volumeTitle = info.str("title") ?: return@mapNotNull null
            BookData(
                title = volumeTitle,
                authors = info.arr("authors")?.map { it.jsonPrimitive.content } ?: emptyList(),
                isbn = info.arr("industryIdentifiers")?.asSequence()
                    ?.mapNotNull { (it as? JsonObject)?.str("identifier")?.let(Isbn::parse) }
                    ?.firstOrNull(),
                coverUrl = info.obj("imageLinks")?.str("thumbnail")?.replace("http://", "https://"),
                source = LookupSource.GOOGLE_BOOKS,
                googleBooksId = volume.str("id"),
                year = info.str("publishedDate")?.take(4)?.toIntOrNull(),
                publisher = info.str("publisher"),
                language = info.str("language"),
                labels = info.categories(),
                description = info.str("description"),
            )
        }
    }

    private suspend fun openLibraryByTitle(title: String, author: String?): List<BookData> {
        // The author parameter is left out entirely when the author is null.
        val byTitle = "title=${urlEncode(title)}" + (author?.let { "&author=${urlEncode(it)}" } ?: "")
        val body = get(
            "https://openlibrary.org/search.json?$byTitle&fields=key,title,author_name,cover_i,cover_edition_key,subject&limit=5",
            emptyMap(), openLibraryLimiter,
        ) ?: return emptyList()
        val docs = Json.parseToJsonElement(body).jsonObject.arr("docs") ?: return emptyList()
        return docs.mapNotNull { element ->
            val doc = (element as? JsonObject) ?: return@mapNotNull null
            val docTitle = doc.str("title") ?: return@mapNotNull null
            val coverUrl = doc.str("cover_i")
                ?.let { "https://covers.openlibrary.org/b/id/$it-L.jpg?default=false" }
            BookData(
                title = docTitle,
                authors = doc.arr("author_name")?.map { it.jsonPrimitive.content } ?: emptyList(),
                isbn = null, coverUrl = coverUrl, openLibraryId = doc.str("cover_edition_key") ?: doc.str("key"),
                source = LookupSource.OPEN_LIBRARY, labels = doc.subjects(),
            )
        }
    }

    /**
     * Every catalogue request goes through here: it waits its turn at the [limiter],
     * reports a success to it, and on a 429 passes `Retry-After` to it before rethrowing.
     */
    internal suspend fun get(url: String, headers: Map<String, String>, limiter: RateLimiter?): String? {
        // Waits its turn before every request, whether it later succeeds or fails.
        limiter?.acquire()
        return try {
            // onSuccess is reported whenever the call returns, including when it returns null.
            http.get(url, headers).also { limiter?.onSuccess() }
        } catch (e: HttpStatusException) {
            // Only a 429 reaches the limiter; Retry-After is turned into milliseconds (30 seconds
            // becomes 30000) or passed as null when absent. Every HTTP error is rethrown so that
            // the enclosing attempt records it.
            if (e.status == 429 && limiter != null) {
                limiter.onTooManyRequests(e.retryAfterSeconds?.times(1000))
            }
            throw e
        }
    }

    // The edition title is shown when Hardcover has one, and the work title is kept as the
    // original title.
    internal fun HardcoverBook.toBookData(isbn: Isbn?) = BookData(
        title = editionTitle ?: title, authors = authors, isbn = isbn, coverUrl = coverUrl,
        source = LookupSource.HARDCOVER, series = series, language = language, labels = labels,
        description = description, originalTitle = title,
    )

    private suspend fun openLibraryEdition(isbn: Isbn): BookData? {
        // the edition record for this ISBN, rather than the work it belongs to
        val keys = listOfNotNull(isbn.isbn13, isbn.isbn10).map { "ISBN:$it" }
        val url =  "https://openlibrary.org/api/books?bibkeys=${keys.joinToString(",")}&format=json&jscmd=data"
        val text = get(url, emptyMap(), openLibraryLimiter) ?: return null
        val root = Json.parseToJsonElement(text).jsonObject
        // Takes the 13-digit entry when both are present.
        val edition = keys.firstNotNullOfOrNull { root.obj(it) } ?: return null
        val bodyTitle = edition.str("title") ?: return null
        val bookAuthors = edition.arr("authors")?.mapNotNull { it.jsonObject.str("name") } ?: emptyList()
        val bookCover = edition.obj("cover")?.let { it.str("large") ?: it.str("medium") }
        val id = edition.obj("identifiers")?.arr("openlibrary")?.firstOrNull()?.jsonPrimitive?.content
        val labels = toOpenLibraryLabels(
            edition.arr("subjects")?.mapNotNull { (it as? JsonObject)?.str("name") } ?: emptyList()
        )
        val boxSet = detectBoxSet(
            bodyTitle, edition.str("subtitle"), edition.str("pagination"),
            edition.arr("table_of_contents")?.mapNotNull { (it as? JsonObject)?.str("title") } ?: emptyList(),
            edition.textOf("notes"),
        )
        return BookData(
            title = bodyTitle, authors = bookAuthors, isbn = isbn, coverUrl = bookCover,
            openLibraryId = id, source = LookupSource.OPEN_LIBRARY, labels = labels,
            boxSet = boxSet,
        )
    }

    private suspend fun openLibrarySearch(isbn: Isbn): BookData? {
        // limit=1 keeps only the first work, and the editions fields bring along the edition that
        // matched the ISBN.
        val searchUrl = "https://openlibrary.org/search.json?isbn=${isbn.isbn13}&fields=title,author_name,cover_edition_key,cover_i,subject,editions,editions.title,editions.language&limit=1"
        val text = get(searchUrl, emptyMap(), openLibraryLimiter) ?: return null
        val root = Json.parseToJsonElement(text).jsonObject
        val doc = root.arr("docs")?.firstOrNull()?.jsonObject ?: return null
        val docCoverById = doc.str("cover_i")
        val first = doc.obj("editions")?.arr("docs")?.firstOrNull() as? JsonObject
        // Prefer the title of the matched edition over the work's title, and keep a differing
        // work title as the original title.
        val editionTitle = first?.str("title")
        val bookTitle = editionTitle ?: doc.str("title") ?: return null
        // The work title becomes the original title only when an edition title exists and its
        // words differ from the work title.
        val languageTitle = doc.str("title")?.takeIf {
            editionTitle != null && words(editionTitle) != words(it)
        }
        // the language is read from the matched edition as well, not from the work
        val languageCode = languageCode((first?.arr("language")?.firstOrNull() as? JsonPrimitive)?.content)
        return BookData(
            title = bookTitle,
            authors = doc.arr("author_name")?.map { it.jsonPrimitive.content } ?: emptyList(),
            isbn = isbn, coverUrl = docCoverById?.let { "https://covers.openlibrary.org/b/id/$it-L.jpg?default=false" },
            openLibraryId = doc.str("cover_edition_key"), source = LookupSource.OPEN_LIBRARY,
            language = languageCode, labels = doc.subjects(), originalTitle = languageTitle,
            boxSet = detectBoxSet(bookTitle),
        )
    }

    /**
     * Gives an Open Library answer without a cover one from Google Books when [askGoogle]
     * allows it, and otherwise Open Library's cover by ISBN.
     */
    private suspend fun withCoverFallback(data: BookData, isbn: Isbn, askGoogle: Boolean): BookData {
        // Only Open Library answers without a cover are filled in; every other answer passes
        // through unchanged.
        if (data.coverUrl != null || data.source != LookupSource.OPEN_LIBRARY) return data
        // Google Books is asked only when askGoogle is set and a key is present. With no key, a
        // failure or no thumbnail, Open Library's cover by ISBN is used.
        val cover = googleBooksKey?.takeIf { askGoogle && it.isNotBlank() }
            ?.let { key -> Attempts().attempt(LookupSource.GOOGLE_BOOKS) { googleBooks(isbn, key) } }
            ?.coverUrl
            ?: openLibraryCoverUrl(isbn)
        return data.copy(coverUrl = cover)
    }

    /**
     * The volume among the search hits whose identifiers include this ISBN; the first hit
     * is not necessarily that edition.
     */
    private suspend fun googleVolume(isbn: Isbn, key: String): JsonObject? {
        val url = "https://www.googleapis.com/books/v1/volumes?q=isbn:${isbn.isbn13}&key=$key"
        val body = get(url, googleBooksHeaders, googleBooksLimiter) ?: return null
        val root = Json.parseToJsonElement(body).jsonObject
        val items = root.arr("items")?.map { it.jsonObject }
        // Both ISBN forms are compared, because a volume may list only one of them.
        return items?.firstOrNull { it.obj("volumeInfo")?.arr("industryIdentifiers")
                ?.mapNotNull { ident -> ident.jsonObject.str("identifier") }.orEmpty()
                .any { it == isbn.isbn13 || it == isbn.isbn10 } }
    }

    private suspend fun googleVolumeInfo(isbn: Isbn, key: String): JsonObject? =
        googleVolume(isbn, key)?.obj("volumeInfo")

    private suspend fun googleBooks(isbn: Isbn, key: String): BookData? {
        val volume = googleVolume(isbn, key) ?: return null
        val bookInfo = volume.obj("volumeInfo") ?: return null
        val bookTitle = bookInfo.str("title") ?: return null
        val authors = bookInfo.arr("authors")?.map { it.jsonPrimitive.content } ?: emptyList()
        val cover = bookInfo.obj("imageLinks")?.str("thumbnail")?.replace("http://", "https://")
        val id = volume.str("id")
        val result = bookInfo.str("publisher")
        val language = languageCode(bookInfo.str("language"))
        val labels = bookInfo.categories()
        val description = bookInfo.str("description")
        val title = bookInfo.str("title") ?: return null
        val boxSet = detectBoxSet(
            title, bookInfo.str("subtitle"), text = bookInfo.str("description")
        )
        return BookData(
            title = bookTitle,
            authors = authors,
            isbn = isbn,
            coverUrl = cover,
            source = LookupSource.GOOGLE_BOOKS,
            googleBooksId = id,
            publisher = result,
            language = language,
            labels = labels,
            description = description,
            boxSet = boxSet
        )
    }

    // JsonNull and non-primitive values give null. A number gives its text, so 312 becomes "312",
    // which callers parse with toIntOrNull.
    internal fun JsonObject.str(key: String): String? = this[key]?.let {
        if (it is JsonNull) null else (it as? JsonPrimitive)?.content
    }

    /** A field Open Library gives either as a bare string or as an object with a `value`. */
    private fun JsonObject.textOf(key: String): String? =
        (this[key] as? JsonObject)?.str("value") ?: str(key)

    private fun JsonObject.subjects(): List<SourceLabel> =
        toOpenLibraryLabels(arr("subject")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList())

    // At most the first 20 subjects are kept, at weight 1, against weight 3 for Google Books
    // categories.
    private fun toOpenLibraryLabels(list: List<String>): List<SourceLabel> =
        list.take(20).map { SourceLabel(LabelSource.OPEN_LIBRARY, it, weight = 1) }

    /** Google Books' categories and main category, as labels. */
    private fun JsonObject.categories(): List<SourceLabel> =
        ((arr("categories")?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()) +
                listOfNotNull(str("mainCategory")))
            .distinct().map { SourceLabel(LabelSource.GOOGLE_BOOKS, it, weight = 3) }

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

    internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

    companion object {
        fun openLibraryLimiter(): RateLimiter =
            RateLimiter(10, 3400L, Int.MAX_VALUE, 15000L)

        fun googleBooksLimiter(): RateLimiter =
            RateLimiter(10, 1000L, 1000, 15000L)
    }
}
