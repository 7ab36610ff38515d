package nl.zalvoto.spinebound.shared

import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Talks to Hardcover's GraphQL API. */
class Hardcover(
    private val http: HttpPost,
    private val token: () -> String?,
    /** Paces requests. Each caller brings its own. */
    val limiter: RateLimiter,
    /** Fires when Hardcover rejects the stored token, so it can be cleared at the source
     *  rather than only remembered here. */
    private val onTokenRejected: () -> Unit = {},
    /** Obtains a fresh session from the stored token and persists it, returning whether that
     *  worked. */
    private val refresh: suspend (String) -> Boolean = { false },
) : HardcoverBooks {
    /** The stored token Hardcover last rejected. */
    @Volatile private var rejected: String? = null

    /** Hardcover is in use, and has not been seen to fail. */
    override val connected: Boolean
        get() = clean(token()).let { it != null && it != rejected }

    /** It is worth telling the user their token no longer works. */
    override val tokenRejected: Boolean
        get() = clean(token()).let { it != null && it == rejected }

    /** The book at a scanned ISBN. Failing that, the most-shelved book by [title] and
     * [author]; the title is also tried without what follows a colon, and each form with a
     * leading "The ". */
    override suspend fun find(isbn: Isbn?, title: String?, author: String?): HardcoverBook? {
        // Title lookup needs both a title and an author; a title alone never reaches the query.
        val byTitle = !title.isNullOrBlank() && !author.isNullOrBlank()
        if (isbn == null && !byTitle) return null
        val data = query(
            LOOKUP,
            buildJsonObject {
                // Everything below is given its list even once it has nothing in it: the
                // query takes them as required.
                putJsonArray("isbn13") { if (isbn != null) add(isbn.isbn13) }
                // An ISBN without a ten-digit form leaves this list empty, which the query still
                // accepts.
                putJsonArray("isbn10") { isbn?.isbn10?.let { add(it) } }
                putJsonArray("titles") {
                    // The title is non-null here because byTitle checked it. For "Dune: Part One"
                    // the titles are "Dune: Part One", "The Dune: Part One", "Dune" and "The
                    // Dune"; without a colon both forms match, and distinct drops the repeats.
                    if (byTitle) listOf(title!!.trim(), title.substringBefore(":").trim())
                        .flatMap { listOf(it, "The $it") }
                        .distinct().forEach { add(it) }
                }
                // When byTitle is false the books query is skipped through @include, so the empty
                // author is never matched against.
                put("author", author.orEmpty().trim())
                put("byTitle", byTitle)
            },
        )
        (arr(data, "editions")?.firstOrNull() as? JsonObject)?.let { edition ->
            obj(edition, "book")?.let { return parseBook(it, edition) }
        }
        // The books result is reached only when no edition with a book came back.
        return (arr(data, "books")?.firstOrNull() as? JsonObject)?.let { parseBook(it, null) }
    }

    /** Cover URLs of Hardcover editions that have an image, matched by ISBN or by title
     *  together with author. */
    suspend fun coverImages(isbn: Isbn?, title: String, author: String?): List<String> {
        val byTitle = title.isNotBlank() && !author.isNullOrBlank()
        val or = buildJsonArray {
            isbn?.let { i ->
                add(buildJsonObject {
                    putJsonObject("isbn_13") { putJsonArray("_in") { add(i.isbn13) } }
                })
            }
            // A title only counts together with its author.
            if (byTitle) add(buildJsonObject {
                    putJsonObject("book") {
                        putJsonObject("title") {
                            putJsonArray("_in") {
                                listOf(title.trim(), "The ${title.trim()}").forEach { add(it) }
                            }
                        }
                        putJsonObject("contributions") {
                            putJsonObject("author") {
                                putJsonObject("name") { put("_eq", author!!.trim()) }
                            }
                        }
                    }
                })
        }
        // With neither an ISBN nor a title and author there is nothing to match on, so no request
        // is spent.
        if (or.isEmpty()) return emptyList()
        val where = buildJsonObject {
            put("_or", or)
            putJsonObject("image_id") { put("_is_null", false) }
        }
        val data = query(COVER_IMAGES, buildJsonObject { put("where", where) })
        return parseHardcoverImages(data)
    }

    /** Volumes of a Hardcover series, one per whole position from 1 up, compilations left
     * out. [id] picks the series whenever it is known. By [name], the first series with books
     * that credits one of [authors] wins, or simply the first with books when no authors are
     * given. */
    override suspend fun seriesVolumes(
        id: Long?, name: String, authors: Collection<String>,
    ): List<HardcoverVolume>? {
        val where = buildJsonObject {
            if (id != null) putJsonObject("id") { put("_eq", id) }
            else putJsonObject("name") { put("_eq", name.trim()) }
        }
        val data = query(SERIES, buildJsonObject { put("where", where) })
        // Only series with books in them are candidates.
        val series = arr(data, "series").orEmpty().mapNotNull { it as? JsonObject }
            .filter { arr(it, "book_series").orEmpty().isNotEmpty() }
        val wanted = authors.map { authorMatchKey(it) }.toSet()
        // A known id already fixes the series, so authors are only weighed when searching by name.
        val hit = if (id == null && wanted.isNotEmpty()) {
            series.firstOrNull { s ->
                // The author over the series, then everyone credited on its books.
                (listOfNotNull(obj(s, "author")?.let { str(it, "name") }) +
                    arr(s, "book_series").orEmpty()
                        .mapNotNull { (it as? JsonObject)?.let { sv -> obj(sv, "book") } }
                        .flatMap(::authorsOf))
                    .any { authorMatchKey(it) in wanted }
            }
        } else {
            series.firstOrNull()
        } ?: return null
        return arr(hit, "book_series").orEmpty().mapNotNull { it as? JsonObject }
            .filter { sv ->
                val pos = str(sv, "position")?.toDoubleOrNull()
                // Only whole positions from 1 survive: 3.0 is kept, 2.5 and 0 are dropped.
                // Compilations are left out.
                pos != null && pos >= 1.0 && pos % 1.0 == 0.0 &&
                    obj(sv, "book")?.let { str(it, "compilation") } != "true"
            }
            .groupBy { str(it, "position")!!.toDouble().toInt() }
            .mapNotNull { (number, rows) ->
                // The featured entry first, then the most-shelved book.
                val book = obj(
                    rows.maxWith(compareBy<JsonObject>(
                        { str(it, "featured") == "true" },
                        { obj(it, "book")?.let { b -> str(b, "users_count") }?.toIntOrNull() ?: 0 },
                    )),
                    "book",
                ) ?: return@mapNotNull null
                // The default physical edition supplies cover and ISBN first; the book's own image
                // is the fallback for the cover.
                val edition = obj(book, "default_physical_edition")
                // A volume without a title is dropped, which leaves a gap at its number.
                val title = str(book, "title")?.trim()?.ifEmpty { null } ?: return@mapNotNull null
                HardcoverVolume(
                    position = number,
                    title = title,
                    authors = authorsOf(book),
                    coverUrl = edition?.let { obj(it, "image") }?.let { str(it, "url") }
                        ?: obj(book, "image")?.let { str(it, "url") },
                    isbn = edition?.let { str(it, "isbn_13") ?: str(it, "isbn_10") }
                        ?.let { Isbn.parse(it) },
                )
            }
    }

    /** The account's username, asked with [candidate] instead of the stored token when given. */
    suspend fun username(candidate: String? = null): String? {
        // `me` comes back as a list; the first row is the account.
        val me = arr(query("{ me { username } }", buildJsonObject {}, auth = candidate), "me")
            ?.firstOrNull() as? JsonObject
        return me?.let { str(it, "username") }
    }

    /**
     * One page of the account's library, [LIBRARY_PAGE] rows by default, for statuses 1 to 5.
     * With [since], only rows whose `updated_at` is later.
     */
    suspend fun userBooks(since: String?, offset: Int, limit: Int = LIBRARY_PAGE): List<HardcoverUserBook> {
        val where = buildJsonObject {
            putJsonObject("status_id") {
                putJsonArray("_in") { (1..5).forEach { add(it) } }
            }
            if (since != null) {
                putJsonObject("updated_at") { put("_gt", since) }
            }
        }
        // query signals GraphQL errors as IllegalStateException carrying the server's message,
        // which is what the check below reads.
        val data = try {
            query(
                LIBRARY,
                buildJsonObject {
                    put("where", where)
                    put("offset", offset)
                    put("limit", limit)
                },
            )
        } catch (e: IllegalStateException) {
            // A schema error naming user_book means the token may not read the library.
            val msg = e.message.orEmpty()
            // Any other failure is rethrown unchanged.
            if ("not found in type" in msg && "user_book" in msg) throw HardcoverScopeMissing()
            throw e
        }
        // No `me` row yields an empty page, not an error.
        val me = arr(data, "me")?.firstOrNull() as? JsonObject ?: return emptyList()
        return arr(me, "user_books").orEmpty().mapNotNull { it as? JsonObject }.mapNotNull { ub ->
            // The ISBN-13s an edition is known by.
            fun isbns(e: JsonObject?): List<String> =
                listOfNotNull(e?.let { str(it, "isbn_13") }, e?.let { str(it, "isbn_10") })
                    .mapNotNull { Isbn.parse(it)?.isbn13 }

            val book = obj(ub, "book")
            // Rows missing an id, a book id or a status are skipped rather than failing the page.
            val id = str(ub, "id")?.toLongOrNull() ?: return@mapNotNull null
            val bookId = str(ub, "book_id")?.toLongOrNull() ?: return@mapNotNull null
            val statusId = str(ub, "status_id")?.toIntOrNull() ?: return@mapNotNull null
            val rating = str(ub, "rating")?.toDoubleOrNull()
            val updatedAt = str(ub, "updated_at")
            val lastRead = str(ub, "last_read_date")?.let { isoDateMillis(it) }
            val reads = arr(ub, "user_book_reads").orEmpty().mapNotNull { it as? JsonObject }
                .mapNotNull { r ->
                    HardcoverRead(
                        id = str(r, "id")?.toLongOrNull() ?: return@mapNotNull null,
                        startedAt = str(r, "started_at")?.let { isoDateMillis(it) },
                        finishedAt = str(r, "finished_at")?.let { isoDateMillis(it) },
                    )
                }
            HardcoverUserBook(
                id, bookId, statusId, rating, updatedAt, lastRead, reads,
                // The edition on the row, then every edition of the work.
                isbns(obj(ub, "edition")).toSet(),
                book?.let { arr(it, "editions") }.orEmpty()
                    .flatMap { isbns(it as? JsonObject) }
                    .toSet(),
                book?.let { str(it, "title") }.orEmpty(),
                book?.let { authorsOf(it) }.orEmpty(),
            )
        }
    }

    /** POST a query and return its `data`. A lapsed session is renewed once through
     *  [refresh], and one 429 is waited out before asking again. */
    private suspend fun query(
        q: String,
        variables: JsonObject,
        auth: String? = null,
    ): JsonObject {
        // A candidate is tried on its own: a refusal is answered, not stored.
        var tok = clean(auth ?: token()) ?: throw HardcoverTokenRejected()
        val body = buildJsonObject {
            put("query", q)
            put("variables", variables)
        }.toString()
        // Each flag allows one retry per call of query: one session renewal and one wait after a
        // 429.
        var renewed = false
        var throttled = false

        // Swaps in a fresh session for the stored token, once per query.
        suspend fun renew(): Boolean {
            // A candidate is never refreshed, because refresh persists its result as the stored
            // token.
            if (auth != null || renewed) return false
            renewed = true
            // refresh is given the old token and stores the new one, so the token is re-read from
            // the source instead of being taken from refresh.
            if (!refresh(tok)) return false
            tok = clean(token()) ?: return false
            return true
        }

        while (true) {
            // Every attempt, retries included, passes through the limiter and counts against its
            // limits.
            limiter.acquire()
            val resp = try {
                http.post(
                    URL, mapOf("Authorization" to "Bearer $tok", "Content-Type" to "application/json"), body)
            } catch (e: HttpStatusException) {
                // A 401 retries once with a renewed session; a failed or second renewal falls
                // through to rejection below.
                if (e.status == 401 && renew()) continue
                // insufficient_scope is a good token asking what it may not.
                if (e.status == 403 && e.body?.contains("insufficient_scope") == true) {
                    throw HardcoverScopeMissing()
                }
                // rejectedBy always throws, so a refused token never reaches the 429 handling.
                if (e.status == 401 || e.status == 403) {
                    rejectedBy(tok, auth)
                }
                if (e.status != 429) throw e
                // Retry-After arrives in seconds and the limiter takes milliseconds: 15 becomes
                // 15000. Null when the header is absent.
                limiter.onTooManyRequests(e.retryAfterSeconds?.let { it * 1000L })
                if (!throttled) {
                    throttled = true
                    continue
                }
                // A second 429 within the same query is passed to the caller.
                throw e
            }
            // Success here means the request got through; GraphQL errors inside the body are
            // handled after it.
            limiter.onSuccess()
            val json = Json.parseToJsonElement(resp).jsonObject
            val err = arr(json, "errors")?.firstOrNull() as? JsonObject
            if (err != null) {
                // Over GraphQL a lapsed session is not a 401 but `invalid-jwt`, inside a 200.
                val code = obj(err, "extensions")?.let { str(it, "code") }
                // Any other GraphQL error becomes an IllegalStateException whose text userBooks
                // inspects.
                if (code != "invalid-jwt") throw IllegalStateException("Hardcover: ${str(err, "message")}")
                if (renew()) continue
                // rejectedBy throws, so an unrenewable `invalid-jwt` never falls through to
                // reading data.
                rejectedBy(tok, auth)
            }
            // The token has now been heard from, and is good.
            if (tok == rejected) rejected = null
            return obj(json, "data") ?: throw IllegalStateException("Hardcover sent no data")
        }
    }

    /**
     * Refuse a token. The stored one is also remembered as rejected and reported through
     * [onTokenRejected]; a [candidate] belongs to its own request only.
     */
    private fun rejectedBy(tok: String, candidate: String?): Nothing {
        if (candidate == null) {
            // After a renewal tok is the re-read stored token, so this is what connected and
            // tokenRejected compare against.
            rejected = tok
            onTokenRejected()
        }
        throw HardcoverTokenRejected()
    }

    /** The token without surrounding blanks or a `Bearer ` prefix; null when nothing is left. */
    private fun clean(raw: String?): String? =
        raw?.trim()?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }

    private fun parseBook(book: JsonObject, edition: JsonObject?): HardcoverBook? {
        val title = str(book, "title") ?: return null
        return HardcoverBook(
            title = title,
            authors = authorsOf(book),
            series = parseSeries(arr(book, "book_series").orEmpty().mapNotNull { it as? JsonObject }),
            // This edition's cover when it has one, else the work's.
            coverUrl = edition?.let { obj(it, "image") }?.let { str(it, "url") }
                ?: obj(book, "image")?.let { str(it, "url") },
            labels = parseTags(book["cached_tags"]),
            description = str(book, "description"),
            // The edition's own title, when it has one.
            editionTitle = edition?.let { str(it, "title") }?.trim()?.takeIf { it.isNotEmpty() },
            language = edition?.let { obj(it, "language") }?.let { str(it, "code2") }
                ?.lowercase(),
        )
    }

    /** `cached_tags` arrives as an object graph: genre tags come with vote counts, other tags
     * are just presence. Read what is there; never fail for it. */
    private fun parseTags(value: JsonElement?): List<SourceLabel> {
        val obj = when {
            value is JsonObject -> value
            // It may also come as a string holding the JSON.
            value is JsonPrimitive && value !is JsonNull ->
                runCatching { Json.parseToJsonElement(value.content) as? JsonObject }.getOrNull()
            else -> null
        } ?: return emptyList()
        val genres = parseTagVotes(obj, "Genre", 8)
        // Weights are scaled to the top genre: counts 10, 5 and 1 give 4, 2 and 1, since 0.4
        // rounds to 0 and is raised to 1. The floor of 1 on maxCount avoids dividing by zero when
        // every count is 0 or below, so weights always lie from 1 to 4.
        val maxCount = genres.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
        val out = ArrayList<SourceLabel>()
        for ((name, count) in genres) {
            out += SourceLabel(LabelSource.HARDCOVER, name,
                maxOf(1, (count * 4.0 / maxCount).roundToInt()))
        }
        // Plain tags carry no vote weight and all count as 1.
        for ((name) in parseTagVotes(obj, "Tag", 8)) {
            out += SourceLabel(LabelSource.HARDCOVER, name, 1)
        }
        return out
    }

    private fun parseTagVotes(root: JsonObject, key: String, max: Int): List<Pair<String, Int>> {
        val tags = root[key] as? JsonArray ?: return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        for (el in tags) {
            val tag = el as? JsonObject ?: continue
            val name = str(tag, "tag")?.ifBlank { null } ?: continue
            // A tag without a readable count counts as one vote.
            val count = str(tag, "count")?.toIntOrNull() ?: 1
            out += name to count
            // The first max tags in the order given are kept; later ones are ignored.
            if (out.size >= max) break
        }
        return out
    }

    private fun authorsOf(book: JsonObject): List<String> =
        arr(book, "contributions")?.mapNotNull { it as? JsonObject }.orEmpty()
            .filter { val c = str(it, "contribution"); c == null || c == "Author" }
            .mapNotNull { obj(it, "author")?.let { a -> str(a, "name") } }

    private fun parseSeries(rows: List<JsonObject>): List<SeriesHint> {
        val series = ArrayList<SeriesHint>()
        for (row in rows) {
            obj(row, "series")?.let { se ->
                series += SeriesHint(
                    str(se, "name")?.ifBlank { null } ?: return@let,
                    str(row, "position")?.toDoubleOrNull(),
                    // canonical_id when set, else the series' own id.
                    (str(se, "canonical_id") ?: str(se, "id"))?.toLongOrNull(),
                    str(se, "primary_books_count")?.toIntOrNull()?.takeIf { it > 0 },
                )
            }
        }
        // Later series count as parts of the first only when their names extend its name.
        val outer = series.firstOrNull() ?: return emptyList()
        // Rows come featured first, so the first series is the outer one. With "Dune" first, "Dune
        // Chronicles" is kept with Dune as its parent, while "Foundation" or a second "Dune" row
        // is dropped.
        return listOf(outer) + series.drop(1)
            .filter { it.name.startsWith(outer.name) && it.name != outer.name }
            .map { it.copy(parent = outer) }
    }

    // Numbers and booleans come back as their text, which is why callers compare with "true" and
    // parse counts; a JSON null reads as null.
    private fun str(e: JsonObject, key: String) = (e[key] as? JsonPrimitive)
        ?.takeIf { it !is JsonNull }?.content
    private fun obj(e: JsonObject, key: String) = e[key] as? JsonObject
    private fun arr(e: JsonObject, key: String) = e[key] as? JsonArray

    companion object {
        private const val URL = "https://api.hardcover.app/v1/graphql"

        /** Rows per page of the library crawl. Reading records attach to a row rather than
         *  being rows, so this is books, not rereads. */
        const val LIBRARY_PAGE = 50

        /** The library in id order, with each row's reads, its edition and the work's other
         *  editions that have an ISBN. */
        private val LIBRARY = """
            query Library(${'$'}where: user_books_bool_exp!, ${'$'}offset: Int!, ${'$'}limit: Int!) {
              me {
                user_books(where: ${'$'}where, order_by: {id: asc}, limit: ${'$'}limit, offset: ${'$'}offset) {
                  id book_id status_id rating updated_at last_read_date
                  user_book_reads(order_by: {id: asc}) { id started_at finished_at }
                  edition { isbn_13 isbn_10 }
                  book {
                    title contributions { contribution author { name } }
                    editions(where: {_or: [{isbn_13: {_is_null: false}}, {isbn_10: {_is_null: false}}]}, limit: 300) { isbn_13 isbn_10 }
                  }
                }
              }
            }
        """.trimIndent()

        /**
         * At most 20 editions, the most-shelved first, with unshelved ones last.
         */
        private val COVER_IMAGES = """
            query CoverImages(${'$'}where: editions_bool_exp!) {
              editions(where: ${'$'}where, limit: 20, order_by: {users_count: desc_nulls_last}) { image { url width height } }
            }
        """.trimIndent()

        /**
         * Ten series at most; the position filter here still lets fractional positions through,
         * which seriesVolumes removes.
         */
        private val SERIES = """
            query Series(${'$'}where: series_bool_exp!) {
              series(where: ${'$'}where, limit: 10) {
                author { name }
                book_series(where: {position: {_gte: 1}}, order_by: {position: asc}) {
                  position featured
                  book { title compilation users_count contributions { contribution author { name } } image { url } default_physical_edition { isbn_10 isbn_13 image { url } } }
                }
              }
            }
        """.trimIndent()

        /**
         * The editions query takes only one edition, and the books query runs only when $byTitle
         * is true, taking the most-shelved match.
         */
        private val LOOKUP = """
            query Lookup(${'$'}isbn13: [String!]!, ${'$'}isbn10: [String!]!, ${'$'}titles: [String!]!, ${'$'}author: String!, ${'$'}byTitle: Boolean!) {
              editions(where: {_or: [{isbn_13: {_in: ${'$'}isbn13}}, {isbn_10: {_in: ${'$'}isbn10}}]}, limit: 1) { title language { code2 } image { url } book { ...B } }
              books(where: {title: {_in: ${'$'}titles}, contributions: {author: {name: {_eq: ${'$'}author}}}}, order_by: {users_count: desc}, limit: 1) @include(if: ${'$'}byTitle) { ...B }
            }
            fragment B on books { title description cached_tags image { url } contributions { contribution author { name } } book_series(order_by: {featured: desc}) { position series { id canonical_id name primary_books_count } } }
        """.trimIndent()

        /**
         * A limiter for the free plan: three requests a second, 5,000 a day, and a 15 s
         * backoff. Each caller holds its own [RateLimiter] rather than all of them drawing
         * on one.
         */
        fun freePlanLimiter(usage: DailyUsage, onUsage: (DailyUsage) -> Unit) =
            RateLimiter(
                burst = 3,
                refillMillis = 1_000L,
                dailyCap = 5_000,
                maxWaitMillis = 15_000L,
                usage = usage,
                onUsage = onUsage,
            )
    }
}

/**
 * Two sources presented as one: this one while it is connected, [fallback] otherwise.
 */
fun HardcoverBooks.orElse(fallback: HardcoverBooks): HardcoverBooks = object : HardcoverBooks {

    // A getter, so the choice is made again on each call: once this source connects, later calls
    // go to it instead of the fallback.
    private val afterSignIn get() = this@orElse.takeIf { it.connected } ?: fallback

    // Connected when either source can answer.
    override val connected get() = this@orElse.connected || fallback.connected

    // A refused token only counts while the fallback cannot answer instead.
    override val tokenRejected get() = this@orElse.tokenRejected && !fallback.connected

    override suspend fun find(isbn: Isbn?, title: String?, author: String?) =
        afterSignIn.find(isbn, title, author)

    override suspend fun seriesVolumes(id: Long?, name: String, authors: Collection<String>) =
        afterSignIn.seriesVolumes(id, name, authors)
}

/**
 * Predicate that returns false for every input, ignoring its argument and never suspending.
 */
internal val alwaysFalseCheck: suspend (String) -> Boolean = { false }
