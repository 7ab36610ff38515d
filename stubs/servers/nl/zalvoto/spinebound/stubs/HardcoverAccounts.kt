package nl.zalvoto.spinebound.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Stands in for the account side of Hardcover: its readers, each with a personal API token and a
 * library of books with statuses, ratings and reading dates; the GraphQL operations over that library
 * (`Library`, with its `where` on `status_id`/`updated_at`, id order and paging, and
 * `{ me { username } }`); and its OAuth 2 server — `hardcover.app/oauth2/authorize`,
 * `api.hardcover.app/oauth2/token` (authorization code with PKCE S256, refresh tokens that rotate) and
 * `/oauth2/revoke`. [LookupServer] routes these to it and checks each GraphQL call's Bearer token with
 * [reader]. Sign-in has no password page: authorize signs in the first of the [readers], as a browser
 * holding that session would, and redirects at once, naming [issuer] as `iss`.
 */
class HardcoverAccounts(
    private val books: List<LookupServer.Book>,
    private val issuer: () -> String,
    token: String,
) {
    /**
     * A book on a reader's shelf: the edition [isbn13] of the catalogue, [status] 1 want to read, 2
     * reading, 3 read, 4 paused, 5 did not finish, and ISO dates.
     */
    data class Shelved(
        val isbn13: String,
        val status: Int,
        val updatedAt: String,
        val rating: Double? = null,
        val lastRead: String? = null,
        val reads: List<Read> = emptyList(),
    )

    data class Read(val startedAt: String? = null, val finishedAt: String? = null)

    class Reader(val username: String, val token: String) {
        val shelf = CopyOnWriteArrayList<Shelved>()
    }

    val readers = CopyOnWriteArrayList(listOf(Reader("reader", token)))

    private class Grant(val reader: Reader, val clientId: String, val redirect: String, val challenge: String)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val access = ConcurrentHashMap<String, Reader>()
    private val refresh = ConcurrentHashMap<String, Pair<Reader, String>>()

    /** An answer: its status, its JSON body and, for a redirect, where to. */
    class Reply(val status: Int, val json: JsonElement, val location: String? = null)

    /** The reader a Bearer [token] (personal or OAuth access token) belongs to. */
    fun reader(token: String?): Reader? = readers.firstOrNull { it.token == token } ?: access[token]

    /** Every access token handed out lapses, as after `expires_in`; refresh tokens stay good. */
    fun expireSignIns() = access.clear()

    // ── GraphQL ─────────────────────────────────────────────────────────────────

    fun me(reader: Reader) = buildJsonObject {
        putJsonArray("me") { add(buildJsonObject { put("username", reader.username) }) }
    }

    /** The `Library` operation: the reader's books matching `where`, in id order, from `offset`, at most `limit`. */
    fun library(reader: Reader, variables: JsonObject): JsonObject {
        val where = variables["where"] as? JsonObject ?: JsonObject(emptyMap())
        val offset = variables["offset"]?.jsonPrimitive?.intOrNull ?: 0
        val limit = variables["limit"]?.jsonPrimitive?.intOrNull ?: Int.MAX_VALUE
        val rows = reader.shelf.mapIndexedNotNull { i, shelved -> userBook(readers.indexOf(reader), i, shelved) }
            .filter { matches(it, where) }
            .drop(offset).take(limit)
        return buildJsonObject {
            putJsonArray("me") { add(buildJsonObject { put("user_books", JsonArray(rows)) }) }
        }
    }

    private fun userBook(readerIndex: Int, index: Int, shelved: Shelved): JsonObject? {
        val edition = books.firstOrNull { it.isbn13 == shelved.isbn13 } ?: return null
        val work = books.filter { workOf(it) == workOf(edition) }
        val id = 1000L * (readerIndex + 1) + index + 1
        return buildJsonObject {
            put("id", id)
            put("book_id", 100 + books.map(::workOf).distinct().indexOf(workOf(edition)))
            put("status_id", shelved.status)
            put("rating", shelved.rating)
            put("updated_at", shelved.updatedAt)
            put("last_read_date", shelved.lastRead)
            putJsonArray("user_book_reads") {
                shelved.reads.forEachIndexed { i, read ->
                    add(buildJsonObject {
                        put("id", id * 100 + i + 1)
                        put("started_at", read.startedAt)
                        put("finished_at", read.finishedAt)
                    })
                }
            }
            putJsonObject("edition") { put("isbn_13", edition.isbn13); put("isbn_10", edition.isbn10) }
            putJsonObject("book") {
                put("title", workOf(edition).first)
                putJsonArray("contributions") {
                    edition.authors.forEach { add(buildJsonObject { put("contribution", JsonNull); putJsonObject("author") { put("name", it) } }) }
                }
                putJsonArray("editions") {
                    work.forEach { add(buildJsonObject { put("isbn_13", it.isbn13); put("isbn_10", it.isbn10) }) }
                }
            }
        }
    }

    /** Hasura's comparison operators (`_in`, `_eq`, `_gt`, `_gte`, `_is_null`) and `_and`/`_or`, on a row's own fields. */
    private fun matches(row: JsonObject, where: JsonObject): Boolean = where.all { (field, condition) ->
        when (field) {
            "_and" -> condition.jsonArray.all { matches(row, it.jsonObject) }
            "_or" -> condition.jsonArray.any { matches(row, it.jsonObject) }
            else -> condition.jsonObject.all { (op, operand) ->
                val value = row[field] as? JsonPrimitive
                val present = value != null && value !is JsonNull
                when (op) {
                    "_is_null" -> present != operand.jsonPrimitive.content.toBoolean()
                    "_in" -> present && operand.jsonArray.any { compare(value!!, it.jsonPrimitive) == 0 }
                    "_eq" -> present && compare(value!!, operand.jsonPrimitive) == 0
                    "_gt" -> present && compare(value!!, operand.jsonPrimitive) > 0
                    "_gte" -> present && compare(value!!, operand.jsonPrimitive) >= 0
                    else -> error("operator $op not served by the stand-in")
                }
            }
        }
    }

    /** Numbers by value, anything else by its text (ISO timestamps sort as text). */
    private fun compare(a: JsonPrimitive, b: JsonPrimitive): Int {
        val x = a.doubleOrNull
        val y = b.doubleOrNull
        return if (x != null && y != null) x.compareTo(y) else a.content.compareTo(b.content)
    }

    // ── OAuth ───────────────────────────────────────────────────────────────────

    private val random = SecureRandom()
    private fun secret() = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun failure(status: Int, error: String) = Reply(status, buildJsonObject { put("error", error) })

    /** `GET hardcover.app/oauth2/authorize`: redirects to `redirect_uri` with a code, the `state` and `iss`, or an error. */
    fun authorize(query: Map<String, String>): Reply {
        val redirect = query["redirect_uri"] ?: return failure(400, "invalid_request")
        val state = query["state"]
        fun back(vararg params: Pair<String, String?>) = Reply(302, JsonObject(emptyMap()),
            redirect + "?" + (params.toList() + ("state" to state) + ("iss" to issuer()))
                .filter { it.second != null }
                .joinToString("&") { (k, v) -> "$k=${java.net.URLEncoder.encode(v, "UTF-8")}" })
        val challenge = query["code_challenge"]
        if (query["response_type"] != "code" || query["client_id"].isNullOrBlank() ||
            challenge.isNullOrBlank() || query["code_challenge_method"] != "S256") {
            return back("error" to "invalid_request")
        }
        val reader = readers.first()
        val code = secret()
        codes[code] = Grant(reader, query.getValue("client_id"), redirect, challenge)
        return back("code" to code)
    }

    /** `POST api.hardcover.app/oauth2/token` (form): the `authorization_code` and `refresh_token` grants. */
    fun token(form: Map<String, String>): Reply {
        val reader = when (form["grant_type"]) {
            "authorization_code" -> {
                // A code is good once, for the client and redirect it was issued to, with the verifier of its challenge.
                val grant = form["code"]?.let { codes.remove(it) } ?: return failure(400, "invalid_grant")
                val verifier = form["code_verifier"].orEmpty()
                val digest = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                if (grant.clientId != form["client_id"] || grant.redirect != form["redirect_uri"] || digest != grant.challenge) {
                    return failure(400, "invalid_grant")
                }
                grant.reader
            }
            "refresh_token" -> {
                val (reader, clientId) = form["refresh_token"]?.let { refresh[it] } ?: return failure(400, "invalid_grant")
                if (clientId != form["client_id"]) return failure(400, "invalid_grant")
                refresh.remove(form.getValue("refresh_token"))
                reader
            }
            else -> return failure(400, "unsupported_grant_type")
        }
        val accessToken = secret()
        val refreshToken = secret()
        access[accessToken] = reader
        refresh[refreshToken] = reader to form.getValue("client_id")
        return Reply(200, buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("refresh_token", refreshToken)
        })
    }

    /** `POST api.hardcover.app/oauth2/revoke` (form): the token stops working; unknown tokens are fine too (RFC 7009). */
    fun revoke(form: Map<String, String>): Reply {
        form["token"]?.let { access.remove(it); refresh.remove(it) }
        return Reply(200, JsonObject(emptyMap()))
    }
}
