/*
 * Answers HTTP calls meant for several public book services from one local HttpServer. Each
 * request is recorded in requests before anything else, then routed by the host in its first path
 * segment. Throttled hosts take precedence over failing ones, which take precedence over normal
 * routing. A route that finds nothing falls back to notFound. Every answer is derived from the
 * catalogue decoded at construction, and the cover files it names are read into memory at that
 * point, so a missing or unreadable cover file makes the constructor throw. Hardcover library and
 * sign-in calls go to hardcoverAccounts.
 */
package nl.zalvoto.spinebound.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import nl.zalvoto.spinebound.BuildConfig
import nl.zalvoto.spinebound.servers.answer
import nl.zalvoto.spinebound.servers.fields

/**
 * Stands in for the outside book services that the lookup code asks: Open Library (books API,
 * `search.json`, `isbn/`, `works/`, editions, series and its cover CDN), Google Books volumes and
 * Google Custom Search, the iTunes search (Apple Books covers), bookcover.longitood.com (Goodreads
 * covers), Wikidata's `wbsearchentities`/`wbgetentities`, ISFDB's `getpub.cgi` and `pl.cgi`, Hardcover's
 * GraphQL book lookup, cover images and series (the `Lookup`, `CoverImages` and `Series` operations; the
 * readers' libraries and sign-in are [hardcoverAccounts]), and the image hosts their answers point at. One JDK HttpServer on 127.0.0.1 serves them all under
 * `/<host>/<path>`, the shape `outsideUrl` gives a URL when the system property `spinebound.hosts`
 * is [baseUrl]. Every answer is computed from the [books] of the [catalogue] file, read at start
 * (`stubs/servers/catalogue.json`, with the cover images it names beside it); a host in [throttled]
 * answers 429 with its `Retry-After`, one in [failing] answers 500.
 */
class LookupServer : AutoCloseable {
    private val catalogue = File("stubs/servers/catalogue.json")
    private val googleKey = BuildConfig.GOOGLE_BOOKS_KEY
    private val hardcoverToken = "test-token"

    /** The services a book can be known to. */
    enum class Service { OPEN_LIBRARY, GOOGLE_BOOKS, APPLE_BOOKS, GOODREADS, GOOGLE_IMAGES, WIKIDATA, ISFDB, HARDCOVER }

    /**
     * One edition in the catalogue. Editions with the same [originalTitle] (else title) and first
     * author are one Open Library work. [cover] is its cover image file, relative to the catalogue;
     * [covers] are the services that have that image.
     */
    @Serializable
    data class Book(
        val isbn13: String,
        val title: String,
        val authors: List<String>,
        val isbn10: String? = null,
        val originalTitle: String? = null,
        val language: String = "en",
        val subjects: List<String> = emptyList(),
        val description: String? = null,
        val publisher: String? = null,
        val year: Int? = null,
        val pages: Int? = null,
        val format: String? = null,
        val series: String? = null,
        val position: Double? = null,
        val services: Set<Service> = Service.entries.toSet(),
        val cover: String? = null,
        val covers: Set<Service> = if (cover == null) emptySet() else services,
    )

    val books: List<Book> = Json.decodeFromString(catalogue.readText())

    /** A cover image file: its bytes and its size. */
    private class Picture(val name: String, val bytes: ByteArray, val width: Int, val height: Int)

    private val pictures = books.mapNotNull { it.cover }.distinct().associateWith { name ->
        val bytes = catalogue.resolveSibling(name).readBytes()
        ImageIO.read(bytes.inputStream()).let { Picture(name, bytes, it.width, it.height) }
    }

    /** Host → `Retry-After` seconds, for hosts that answer 429. */
    val throttled = ConcurrentHashMap<String, Long>()
    /** Hosts that answer 500. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every request as `host/path?query`, in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Hardcover's readers (the first one's token is [hardcoverToken]) and its OAuth server. */
    val hardcoverAccounts = HardcoverAccounts(books, {
        // The host setting in force at the request, as the app checks it; this server's own address without one.
        "${System.getProperty("spinebound.hosts")?.trimEnd('/') ?: baseUrl}/api.hardcover.app"
    }, hardcoverToken)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> try { serve(exchange) } finally { exchange.close() } }
        start()
    }
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private class Answer(val status: Int, val type: String, val body: ByteArray) {
        constructor(status: Int, json: JsonElement) : this(status, "application/json", json.toString().toByteArray())
        constructor(type: String, text: String) : this(200, type, text.toByteArray())
    }

    private val notFound = Answer(404, buildJsonObject { put("error", "notfound") })

    private fun serve(exchange: HttpExchange) {
        val host = exchange.requestURI.rawPath.removePrefix("/").substringBefore("/")
        val path = exchange.requestURI.rawPath.removePrefix("/$host")
        val rawQuery = exchange.requestURI.rawQuery.orEmpty()
        requests += "$host$path" + if (rawQuery.isEmpty()) "" else "?$rawQuery"
        val query = fields(rawQuery)
        val answer = throttled[host]?.let {
            exchange.responseHeaders.add("Retry-After", it.toString())
            Answer(429, buildJsonObject { put("error", "too many requests") })
        } ?: if (host in failing) Answer(500, buildJsonObject { put("error", "down") })
        else when (host) {
            "openlibrary.org" -> openLibrary(path, query)
            "www.googleapis.com" -> if (path.startsWith("/books/")) googleBooks(query) else customSearch(query)
            "itunes.apple.com" -> apple(query)
            "bookcover.longitood.com" -> goodreads(path.substringAfterLast("/"))
            "www.wikidata.org" -> wikidata(query)
            "www.isfdb.org" -> isfdb(path, rawQuery)
            "api.hardcover.app" -> when (path) {
                "/v1/graphql" -> hardcover(exchange)
                "/oauth2/token" -> reply(exchange, hardcoverAccounts.token(form(exchange)))
                "/oauth2/revoke" -> reply(exchange, hardcoverAccounts.revoke(form(exchange)))
                else -> null
            }
            "hardcover.app" -> if (path == "/oauth2/authorize") reply(exchange, hardcoverAccounts.authorize(query)) else null
            else -> image(host, path, query)
        } ?: notFound
        exchange.answer(answer.status, answer.type, answer.body)
    }

    private fun form(exchange: HttpExchange) = fields(exchange.requestBody.readBytes().decodeToString())

    private fun reply(exchange: HttpExchange, reply: HardcoverAccounts.Reply): Answer {
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        return Answer(reply.status, reply.json)
    }

    // ── Catalogue keys ──────────────────────────────────────────────────────────

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    private fun has(text: String, wanted: String) = words(text).containsAll(words(wanted))
    private fun known(service: Service) = books.filter { service in it.services }
    private fun byIsbn(isbn: String, service: Service) = known(service).firstOrNull { isbn == it.isbn13 || isbn == it.isbn10 }
    private fun index(book: Book) = books.indexOf(book) + 1

    private fun workKey(book: Book) = "/works/OL${books.map(::workOf).distinct().indexOf(workOf(book)) + 1}W"
    private fun seriesNames() = books.mapNotNull { it.series }.distinct()
    private fun seriesKey(name: String) = "OL${seriesNames().indexOf(name) + 1}L"
    private fun coverId(book: Book) = 1000L + index(book)
    private fun number(position: Double) = if (position % 1.0 == 0.0) position.toInt().toString() else position.toString()

    // ── Open Library ────────────────────────────────────────────────────────────

    private fun openLibrary(path: String, query: Map<String, String>): Answer? {
        val editions = known(Service.OPEN_LIBRARY)
        return when {
            // The bibkeys are honoured, but jscmd and format are ignored, so this path always
            // answers with the JSON data shape. Open Library gives that shape only for jscmd=data
            // with format=json.
            path == "/api/books" -> Answer(200, buildJsonObject {
                for (key in query["bibkeys"].orEmpty().split(",")) {
                    val book = byIsbn(key.removePrefix("ISBN:"), Service.OPEN_LIBRARY) ?: continue
                    put(key, edition(book))
                }
            })
            path == "/search.json" -> {
                val series = query["q"]?.takeIf { it.startsWith("series_key:") }?.removePrefix("series_key:")
                val hits = editions.filter { book ->
                    when {
                        series != null -> book.series?.let(::seriesKey) == series
                        "isbn" in query -> query["isbn"] == book.isbn13 || query["isbn"] == book.isbn10
                        "q" in query -> has("${book.title} ${workOf(book).first} ${book.authors.joinToString(" ")}", query.getValue("q"))
                        else -> (has(book.title, query["title"].orEmpty()) || has(workOf(book).first, query["title"].orEmpty())) &&
                            book.authors.any { has(it, query["author"].orEmpty()) }
                    }
                }
                // One doc per work, the matched edition first among its editions.
                val docs = hits.groupBy { workKey(it) }.map { (key, matched) -> searchDoc(key, matched) }
                Answer(200, buildJsonObject {
                    put("numFound", docs.size)
                    put("docs", JsonArray(docs.take(query["limit"]?.toIntOrNull() ?: 100)))
                })
            }
            // The edition is answered here with a 200. Open Library's isbn path instead redirects
            // to the edition's /books/ record.
            path.startsWith("/isbn/") -> byIsbn(path.removePrefix("/isbn/").removeSuffix(".json"), Service.OPEN_LIBRARY)
                ?.let { book ->
                    Answer(200, buildJsonObject {
                        put("key", "/books/OL${index(book)}M")
                        put("title", book.title)
                        book.format?.let { put("physical_format", it) }
                        book.pages?.let { put("number_of_pages", it) }
                        // A translation (an edition with an original title) leaves its series to the work.
                        if (book.series != null && book.originalTitle == null) put("series", seriesRefs(book))
                        putJsonArray("works") { add(buildJsonObject { put("key", workKey(book)) }) }
                    })
                }
            path.endsWith("/editions.json") -> editions.filter { workKey(it) == path.removeSuffix("/editions.json") }
                .takeIf { it.isNotEmpty() }?.let { work ->
                    Answer(200, buildJsonObject {
                        put("entries", JsonArray(work.map { book ->
                            buildJsonObject {
                                put("key", "/books/OL${index(book)}M")
                                if (Service.OPEN_LIBRARY in book.covers) putJsonArray("covers") { add(JsonPrimitive(coverId(book))) }
                            }
                        }))
                    })
                }
            path.startsWith("/works/") -> editions.filter { workKey(it) == path.removeSuffix(".json") }
                .takeIf { it.isNotEmpty() }?.let { work ->
                    val first = work.first()
                    Answer(200, buildJsonObject {
                        put("key", workKey(first))
                        put("title", workOf(first).first)
                        work.firstNotNullOfOrNull { it.description }?.let { putJsonObject("description") { put("value", it) } }
                        work.firstOrNull { it.series != null }?.let { put("series", seriesRefs(it)) }
                    })
                }
            path.startsWith("/series/") -> seriesNames().firstOrNull { seriesKey(it) == path.removePrefix("/series/").removeSuffix(".json") }
                ?.let { name -> Answer(200, buildJsonObject { put("key", path.removeSuffix(".json")); put("name", name) }) }
            else -> null
        }
    }

    private fun edition(book: Book) = buildJsonObject {
        put("title", book.title)
        putJsonArray("authors") { book.authors.forEach { add(buildJsonObject { put("name", it) }) } }
        if (Service.OPEN_LIBRARY in book.covers) putJsonObject("cover") {
            put("medium", "https://covers.openlibrary.org/b/id/${coverId(book)}-M.jpg")
            put("large", "https://covers.openlibrary.org/b/id/${coverId(book)}-L.jpg")
        }
        putJsonObject("identifiers") { putJsonArray("openlibrary") { add(JsonPrimitive("OL${index(book)}M")) } }
        putJsonArray("subjects") { book.subjects.forEach { add(buildJsonObject { put("name", it) }) } }
        book.publisher?.let { putJsonArray("publishers") { add(buildJsonObject { put("name", it) }) } }
        book.year?.let { put("publish_date", it.toString()) }
    }

    private fun seriesRefs(book: Book) = buildJsonArray {
        add(buildJsonObject {
            putJsonObject("series") { put("key", "/series/${seriesKey(book.series!!)}") }
            book.position?.let { put("position", "Vol ${number(it)}") }
        })
    }

    private fun searchDoc(key: String, matched: List<Book>): JsonObject {
        val work = known(Service.OPEN_LIBRARY).filter { workKey(it) == key }
        val first = matched.first()
        return buildJsonObject {
            put("key", key)
            put("title", workOf(first).first)
            putJsonArray("author_name") { first.authors.forEach { add(JsonPrimitive(it)) } }
            work.firstOrNull { Service.OPEN_LIBRARY in it.covers }?.let {
                put("cover_i", coverId(it))
                put("cover_edition_key", "OL${index(it)}M")
            }
            putJsonArray("isbn") { work.forEach { add(JsonPrimitive(it.isbn13)) } }
            work.mapNotNull { it.year }.minOrNull()?.let { put("first_publish_year", it) }
            putJsonArray("subject") { work.flatMap { it.subjects }.distinct().forEach { add(JsonPrimitive(it)) } }
            first.series?.let { name ->
                putJsonArray("series_key") { add(JsonPrimitive(seriesKey(name))) }
                putJsonArray("series_position") { first.position?.let { add(JsonPrimitive(number(it))) } }
            }
            putJsonObject("editions") {
                put("numFound", matched.size)
                put("docs", JsonArray((matched + work).distinct().map { book ->
                    buildJsonObject {
                        put("key", "/books/OL${index(book)}M")
                        put("title", book.title)
                        putJsonArray("language") { add(JsonPrimitive(marc(book.language))) }
                    }
                }))
            }
        }
    }

    /** Open Library's MARC language codes. */
    private fun marc(language: String) = mapOf("en" to "eng", "nl" to "dut", "fr" to "fre", "de" to "ger")[language] ?: language

    // ── Google Books and Custom Search ──────────────────────────────────────────

    private fun googleBooks(query: Map<String, String>): Answer {
        // Any other key, including an absent one, gets a 400 here. Google Books also serves volume
        // searches made with no key at all.
        if (query["key"] != googleKey) {
            return Answer(400, buildJsonObject { putJsonObject("error") { put("code", 400); put("message", "API key not valid.") } })
        }
        val q = query["q"].orEmpty()
        val isbn = Regex("isbn:(\\S+)").find(q)?.groupValues?.get(1)
        val title = Regex("intitle:\"([^\"]*)\"").find(q)?.groupValues?.get(1)
        val author = Regex("inauthor:\"([^\"]*)\"").find(q)?.groupValues?.get(1)
        val free = if (isbn == null && title == null && author == null) q else ""
        val hits = known(Service.GOOGLE_BOOKS).filter { book ->
            (isbn == null || isbn == book.isbn13 || isbn == book.isbn10) &&
                (title == null || has(book.title, title)) &&
                (author == null || book.authors.any { has(it, author) }) &&
                has("${book.title} ${book.authors.joinToString(" ")}", free) &&
                (query["langRestrict"] == null || query["langRestrict"] == book.language)
        }.take(query["maxResults"]?.toIntOrNull() ?: 10)
        return Answer(200, buildJsonObject {
            // totalItems counts only the hits kept after maxResults. Google Books reports the
            // total number of matches instead.
            put("totalItems", hits.size)
            if (hits.isNotEmpty()) put("items", JsonArray(hits.map(::volume)))
        })
    }

    private fun volume(book: Book) = buildJsonObject {
        put("id", "vol${index(book)}")
        putJsonObject("volumeInfo") {
            put("title", book.title)
            putJsonArray("authors") { book.authors.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("industryIdentifiers") {
                add(buildJsonObject { put("type", "ISBN_13"); put("identifier", book.isbn13) })
                book.isbn10?.let { add(buildJsonObject { put("type", "ISBN_10"); put("identifier", it) }) }
            }
            if (Service.GOOGLE_BOOKS in book.covers) putJsonObject("imageLinks") {
                val link = "http://books.google.com/books/content?id=vol${index(book)}&printsec=frontcover&img=1&zoom=%d&edge=curl&source=gbs_api"
                put("smallThumbnail", link.format(5))
                put("thumbnail", link.format(1))
            }
            book.year?.let { put("publishedDate", "$it-01-01") }
            book.publisher?.let { put("publisher", it) }
            put("language", book.language)
            if (book.subjects.isNotEmpty()) putJsonArray("categories") { book.subjects.forEach { add(JsonPrimitive(it)) } }
            book.description?.let { put("description", it) }
            book.pages?.let { put("pageCount", it) }
        }
    }

    private fun customSearch(query: Map<String, String>): Answer {
        // Only the key is checked here. Custom Search's cx parameter, which the real API requires,
        // is not looked at, and neither is searchType.
        if (query["key"] != googleKey) return Answer(400, buildJsonObject { put("error", "API key not valid.") })
        val hits = known(Service.GOOGLE_IMAGES).filter { Service.GOOGLE_IMAGES in it.covers && has(query["q"].orEmpty(), it.title) }
        return Answer(200, buildJsonObject {
            // items is present even when it is empty. Custom Search leaves it out when nothing is
            // found.
            put("items", JsonArray(hits.map { book ->
                buildJsonObject {
                    put("link", "https://covers.example/${book.isbn13}.jpg")
                    putJsonObject("image") { pictures.getValue(book.cover!!).let { put("width", it.width); put("height", it.height) } }
                }
            }))
        })
    }

    // ── Apple Books and Goodreads covers ────────────────────────────────────────

    private fun apple(query: Map<String, String>) = Answer(200, buildJsonObject {
        val hits = known(Service.APPLE_BOOKS).filter { has("${it.title} ${it.authors.joinToString(" ")}", query["term"].orEmpty()) }
            .take(query["limit"]?.toIntOrNull() ?: 50)
        put("resultCount", hits.size)
        put("results", JsonArray(hits.map { book ->
            buildJsonObject {
                put("trackName", book.title)
                put("artistName", book.authors.joinToString(" & "))
                if (Service.APPLE_BOOKS in book.covers) {
                    put("artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/Publication/${book.isbn13}/100x100bb.jpg")
                }
            }
        }))
    })

    private fun goodreads(isbn: String): Answer? = byIsbn(isbn, Service.GOODREADS)?.takeIf { Service.GOODREADS in it.covers }
        ?.let { Answer(200, buildJsonObject { put("url", "https://images.gr-assets.com/books/${it.isbn13}l.jpg") }) }

    // ── Wikidata ────────────────────────────────────────────────────────────────

    /** Items: the books (Q100+), their series (Q500+) and authors (Q900+), each with its label. */
    private fun items(): Map<String, String> {
        val known = known(Service.WIKIDATA)
        return known.associate { "Q${99 + index(it)}" to it.title } +
            known.mapNotNull { it.series }.distinct().associateBy { "Q${500 + seriesNames().indexOf(it)}" } +
            known.flatMap { it.authors }.distinct().associateBy { "Q${900 + books.flatMap { b -> b.authors }.distinct().indexOf(it)}" }
    }

    private fun wikidata(query: Map<String, String>): Answer? = when (query["action"]) {
        "wbsearchentities" -> Answer(200, buildJsonObject {
            val search = words(query["search"].orEmpty())
            // A label matches only when its leading whole words equal the search words, so a
            // search ending in part of a word finds nothing. wbsearchentities matches prefixes,
            // including partial words, and also searches aliases.
            put("search", JsonArray(items().filter { (_, label) -> words(label).take(search.size) == search }
                .entries.take(query["limit"]?.toIntOrNull() ?: 7).map { (id, label) ->
                    buildJsonObject {
                        put("id", id)
                        put("label", label)
                        putJsonObject("match") { put("type", "label"); put("text", label) }
                    }
                }))
        })
        "wbgetentities" -> Answer(200, buildJsonObject {
            val items = items()
            val props = query["props"].orEmpty().split("|")
            putJsonObject("entities") {
                for (id in query["ids"].orEmpty().split("|").filter { it in items }) putJsonObject(id) {
                    put("id", id)
                    val book = known(Service.WIKIDATA).firstOrNull { "Q${99 + index(it)}" == id }
                    if ("labels" in props) putJsonObject("labels") {
                        // Each item gets a label in one language only, the book's language or en,
                        // whatever languages the request asks for. Wikidata returns a label for
                        // each requested language that has one.
                        putJsonObject(book?.language ?: "en") { put("value", items.getValue(id)) }
                    }
                    // Aliases are always empty here, even for items that have them in Wikidata.
                    if ("aliases" in props) putJsonObject("aliases") {}
                    if ("claims" in props) putJsonObject("claims") {
                        if (book != null) claims(book)
                    }
                }
            }
        })
        else -> null
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.claims(book: Book) {
        fun snak(id: String) = buildJsonObject { putJsonObject("datavalue") { putJsonObject("value") { put("id", id) } } }
        val authors = books.flatMap { it.authors }.distinct()
        putJsonArray("P50") { book.authors.forEach { add(buildJsonObject { put("mainsnak", snak("Q${900 + authors.indexOf(it)}")) }) } }
        book.series?.let { name ->
            putJsonArray("P179") {
                add(buildJsonObject {
                    put("mainsnak", snak("Q${500 + seriesNames().indexOf(name)}"))
                    book.position?.let { position ->
                        putJsonObject("qualifiers") {
                            putJsonArray("P1545") { add(buildJsonObject { putJsonObject("datavalue") { put("value", number(position)) } }) }
                        }
                    }
                })
            }
        }
    }

    // ── ISFDB ───────────────────────────────────────────────────────────────────

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun isfdb(path: String, rawQuery: String): Answer? = when (path) {
        "/cgi-bin/rest/getpub.cgi" -> {
            val book = byIsbn(rawQuery, Service.ISFDB)
            Answer("text/xml", buildString {
                append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<ISFDB>\n<Records>${if (book == null) 0 else 1}</Records>\n<Publications>\n")
                if (book != null) append(
                    "<Publication>\n<Record>${7000 + index(book)}</Record>\n<Title>${escape(book.title)}</Title>\n" +
                        "<Isbn>${book.isbn13}</Isbn>\n<Type>NOVEL</Type>\n</Publication>\n",
                )
                append("</Publications>\n</ISFDB>\n")
            })
        }
        "/cgi-bin/pl.cgi" -> known(Service.ISFDB).firstOrNull { (7000 + index(it)).toString() == rawQuery }?.let { book ->
            val series = book.series?.let { name ->
                " &#8226; [<a href=\"https://www.isfdb.org/cgi-bin/pe.cgi?${600 + seriesNames().indexOf(name)}\" dir=\"ltr\">${escape(name)}</a>" +
                    (book.position?.let { " &#8226; ${number(it)}" } ?: "") + "]"
            }.orEmpty()
            Answer("text/html", "<html><body><h2>Contents</h2><ul>\n<li> <a href=\"https://www.isfdb.org/cgi-bin/title.cgi?" +
                "${8000 + index(book)}\" dir=\"ltr\">${escape(book.title)}</a>$series &#8226; novel by ${escape(book.authors.joinToString(" and "))}\n" +
                "</ul></body></html>")
        }
        else -> null
    }

    // ── Hardcover ───────────────────────────────────────────────────────────────

    /** Hardcover's GraphQL endpoint, behind a reader's Bearer token. */
    private fun hardcover(exchange: HttpExchange): Answer? {
        val reader = hardcoverAccounts.reader(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ?: return Answer(401, buildJsonObject { put("error", "Unable to verify token") })
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val variables = request["variables"]?.jsonObject ?: JsonObject(emptyMap())
        fun strings(element: JsonElement?) = element?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val editions = known(Service.HARDCOVER)
        val text = request["query"]?.jsonPrimitive?.content.orEmpty()
        // The answer is chosen by the operation name alone, and the query's selection set is
        // ignored. The fields returned therefore stay the same whatever the query selects, whereas
        // GraphQL returns exactly the selected fields.
        val data = when (if (text.trim() == "{ me { username } }") "me" else text.substringAfter("query ").substringBefore("(")) {
            "Lookup" -> buildJsonObject {
                val isbns = strings(variables["isbn13"]) + strings(variables["isbn10"])
                put("editions", JsonArray(editions.filter { it.isbn13 in isbns || it.isbn10 in isbns }.take(1).map { book ->
                    buildJsonObject {
                        put("title", book.title)
                        putJsonObject("language") { put("code2", book.language) }
                        if (Service.HARDCOVER in book.covers) putJsonObject("image") { put("url", hardcoverCover(book)) }
                        put("book", hardcoverBook(book))
                    }
                }))
                if (variables["byTitle"]?.jsonPrimitive?.content == "true") {
                    val titles = strings(variables["titles"])
                    val author = variables["author"]?.jsonPrimitive?.content
                    put("books", JsonArray(editions.filter { workOf(it).first in titles && author in it.authors }.take(1).map(::hardcoverBook)))
                }
            }
            "CoverImages" -> buildJsonObject {
                val or = variables["where"]?.jsonObject?.get("_or")?.jsonArray.orEmpty().map { it.jsonObject }
                val isbns = or.flatMap { strings(it["isbn_13"]?.jsonObject?.get("_in")) }
                val byTitle = or.mapNotNull { it["book"]?.jsonObject }.map { book ->
                    strings(book["title"]?.jsonObject?.get("_in")) to
                        book["contributions"]?.jsonObject?.get("author")?.jsonObject?.get("name")?.jsonObject?.get("_eq")?.jsonPrimitive?.content
                }
                val hits = editions.filter { book ->
                    Service.HARDCOVER in book.covers && (book.isbn13 in isbns ||
                        byTitle.any { (titles, author) -> workOf(book).first in titles && author in book.authors })
                }
                put("editions", JsonArray(hits.take(20).map { book ->
                    buildJsonObject {
                        putJsonObject("image") {
                            put("url", hardcoverCover(book))
                            pictures.getValue(book.cover!!).let { put("width", it.width); put("height", it.height) }
                        }
                    }
                }))
            }
            "Series" -> hardcoverSeries(variables)
            "Library" -> hardcoverAccounts.library(reader, variables)
            "me" -> hardcoverAccounts.me(reader)
            else -> return Answer(200, buildJsonObject {
                putJsonArray("errors") { add(buildJsonObject { put("message", "operation not served by the stand-in") }) }
            })
        }
        return Answer(200, buildJsonObject { put("data", data) })
    }

    /**
     * The `Series` operation: the series named by `where` (`id` or `name`, `_eq`), each with its author
     * and one entry per book (work) from position 1 up, its first untranslated edition as the physical one.
     */
    private fun hardcoverSeries(variables: JsonObject) = buildJsonObject {
        val where = variables["where"]?.jsonObject
        fun wanted(field: String) = where?.get(field)?.jsonObject?.get("_eq")?.jsonPrimitive?.content
        val editions = known(Service.HARDCOVER)
        val hits = seriesNames().filter { name ->
            wanted("id").let { it == null || it == "${300 + seriesNames().indexOf(name)}" } && wanted("name").let { it == null || it == name }
        }
        put("series", JsonArray(hits.take(10).map { name ->
            val works = editions.filter { it.series == name && (it.position ?: 0.0) >= 1.0 }.groupBy(::workOf).values
                .sortedBy { it.first().position }
            buildJsonObject {
                works.firstOrNull()?.first()?.authors?.firstOrNull()?.let { putJsonObject("author") { put("name", it) } }
                put("book_series", JsonArray(works.map { work ->
                    val physical = work.firstOrNull { it.originalTitle == null } ?: work.first()
                    buildJsonObject {
                        put("position", physical.position)
                        put("featured", true)
                        putJsonObject("book") {
                            put("title", workOf(physical).first)
                            put("compilation", false)
                            put("users_count", work.size)
                            putJsonArray("contributions") {
                                physical.authors.forEach { add(buildJsonObject { putJsonObject("author") { put("name", it) } }) }
                            }
                            if (Service.HARDCOVER in physical.covers) putJsonObject("image") { put("url", hardcoverCover(physical)) }
                            putJsonObject("default_physical_edition") {
                                put("isbn_10", physical.isbn10)
                                put("isbn_13", physical.isbn13)
                                if (Service.HARDCOVER in physical.covers) putJsonObject("image") { put("url", hardcoverCover(physical)) }
                            }
                        }
                    }
                }))
            }
        }))
    }

    private fun hardcoverCover(book: Book) = "https://assets.hardcover.app/editions/${book.isbn13}.jpg"

    /** The Hardcover book (the work) that an edition belongs to, as fragment `B` asks for it. */
    private fun hardcoverBook(book: Book) = buildJsonObject {
        put("title", workOf(book).first)
        books.firstNotNullOfOrNull { other -> other.description.takeIf { workOf(other) == workOf(book) } }?.let { put("description", it) }
        putJsonObject("cached_tags") {
            putJsonArray("Genre") { book.subjects.forEach { add(buildJsonObject { put("tag", it); put("count", 10) }) } }
        }
        putJsonArray("contributions") {
            book.authors.forEach { add(buildJsonObject { putJsonObject("author") { put("name", it) } }) }
        }
        putJsonArray("book_series") {
            book.series?.let { name ->
                add(buildJsonObject {
                    book.position?.let { put("position", it) }
                    putJsonObject("series") {
                        put("id", 300 + seriesNames().indexOf(name))
                        put("name", name)
                        put("primary_books_count", books.filter { it.series == name }.mapNotNull { it.position }.distinct().size)
                    }
                })
            }
        }
    }

    // ── Cover images ────────────────────────────────────────────────────────────

    /** The cover image file of a known book, as it lies beside the catalogue. */
    private fun image(host: String, path: String, query: Map<String, String>): Answer? {
        val (book, service) = when (host) {
            "covers.openlibrary.org" -> {
                // An unknown cover id or ISBN falls through to notFound here. Open Library's
                // covers API returns a blank image by default and answers 404 only when
                // default=false is given.
                val parts = Regex("/b/(id|isbn)/(\\d+X?)-[SML]\\.jpg").matchEntire(path)?.groupValues ?: return null
                val book = if (parts[1] == "id") books.firstOrNull { coverId(it).toString() == parts[2] } else byIsbn(parts[2], Service.OPEN_LIBRARY)
                book to Service.OPEN_LIBRARY
            }
            "books.google.com" -> books.firstOrNull { "vol${index(it)}" == query["id"] } to Service.GOOGLE_BOOKS
            "is1-ssl.mzstatic.com" -> {
                val parts = Regex("/image/thumb/Publication/(\\d+)/\\d+x\\d+bb\\.jpg").matchEntire(path)?.groupValues ?: return null
                byIsbn(parts[1], Service.APPLE_BOOKS) to Service.APPLE_BOOKS
            }
            "images.gr-assets.com" -> byIsbn(path.substringAfterLast("/").removeSuffix("l.jpg"), Service.GOODREADS) to Service.GOODREADS
            "covers.example" -> byIsbn(path.removePrefix("/").removeSuffix(".jpg"), Service.GOOGLE_IMAGES) to Service.GOOGLE_IMAGES
            "assets.hardcover.app" -> byIsbn(path.removePrefix("/editions/").removeSuffix(".jpg"), Service.HARDCOVER) to Service.HARDCOVER
            else -> return null
        }
        if (book == null || service !in book.covers) return null
        val picture = pictures[book.cover] ?: return null
        return Answer(200, URLConnection.guessContentTypeFromName(picture.name), picture.bytes)
    }
}

/** The work an edition belongs to: its original title (else its title) and first author. */
internal fun workOf(book: LookupServer.Book) = (book.originalTitle ?: book.title) to book.authors.firstOrNull()
