/*
 * Stands in for the household sync server, "Spinebound Sync" (https://sync.example/api/v1), which this
 * machine can't reach. It does the real work of every endpoint SyncClient calls, in memory, on
 * 127.0.0.1: households and devices with bearer tokens and an owner, invites with codes and expiry,
 * feature flags, the op log with sequence numbers, paging, snapshots and compaction (410 `compacted`),
 * owner-only ops rejected, the version gate (426), household delete (410) and revoke (401), a
 * content-addressed cover store with a quota (413), MCP keys, web-login codes (made here, as a browser
 * would ask for one), and series facts, catalogue volumes and book answers from what the households
 * pushed. Requests may come under any path prefix before /api/v1, as the outside-host setting puts one.
 */
package nl.zalvoto.spinebound.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class SyncServer(
    /** The feature flags this server offers, by their `Features` names (`readers`, `seriescache`…). */
    private val features: Set<String> = emptySet(),
    /** Clients sending a lower `X-Spinebound-Version` get 426 `update_required`. */
    var minVersion: Int = 0,
    /** Bytes of covers one household may store. */
    var coverQuota: Long = 10_000_000,
    /** Ops per pull page. */
    var pageSize: Int = 500,
    /** The clock invites and web-login codes expire by. */
    var now: () -> Long = System::currentTimeMillis,
) : AutoCloseable {

    private class Failure(val status: Int, val code: String) : Exception(code)

    private class Cell(val value: JsonElement, val clock: String)

    /** A row of a household's library as the merged ops leave it. */
    private class Row(val table: String, val key: String) {
        val fields = HashMap<String, Cell>()
        var deleted = ""
        fun value(field: String): JsonElement? = fields[field]?.value?.takeIf { it !is JsonNull }
        fun text(field: String): String? = (value(field) as? JsonPrimitive)?.contentOrNull
        fun id(): String = Json.parseToJsonElement(key).jsonArray.first().jsonPrimitive.content
    }

    private class Device(
        val id: String,
        val token: String,
        val name: String,
        val platform: String,
        val appVersion: String,
        val createdAt: Long,
        val household: Household,
    ) {
        var lastSeenAt: Long = createdAt
    }

    private class Household(val id: String, val createdAt: Long) {
        var name: String? = null
        var owner = ""
        var deleted = false
        val devices = LinkedHashMap<String, Device>()
        /** Ops after [compactedThrough], each with its sequence number. */
        val log = ArrayList<Pair<Long, JsonObject>>()
        var seq = 0L
        var compactedThrough = 0L
        val opIds = HashSet<String>()
        val rows = LinkedHashMap<Pair<String, String>, Row>()
        val covers = LinkedHashMap<String, ByteArray>()
        val mcpKeys = LinkedHashMap<String, JsonObject>()
        val seriesFacts = ArrayList<JsonObject>()
        fun live(table: String) = rows.values.filter { it.table == table && it.fields.isNotEmpty() }
    }

    private class Invite(val household: Household, val memberId: String?, val expiresAt: Long) {
        var used = false
    }

    private class WebLogin(val request: JsonObject, val expiresAt: Long) {
        var approvedFor: String? = null
    }

    private val random = SecureRandom()
    private val households = LinkedHashMap<String, Household>()
    private val tokens = HashMap<String, Device>()
    private val invites = HashMap<String, Invite>()
    private val webLogins = HashMap<String, WebLogin>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Where the server listens, e.g. `http://127.0.0.1:41234`. */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    /**
     * A browser asks to be signed in: the 8-character code it would show (valid 10 minutes), which a
     * phone of the household checks and approves.
     */
    @Synchronized
    fun newWebLogin(browser: String, clientName: String? = null): String {
        val code = code()
        webLogins[code] = WebLogin(
            buildJsonObject {
                put("browser", browser)
                clientName?.let { put("clientName", it) }
            },
            now() + 10 * 60_000L,
        )
        return code
    }

    /** The household a web-login code signed its browser in to, once a phone approved it. */
    @Synchronized
    fun webLoginHousehold(code: String): String? = webLogins[code]?.approvedFor

    /** Folds the household's log into its state: pulls from before now get 410 `compacted`. */
    @Synchronized
    fun compact(household: String) {
        val h = households.getValue(household)
        h.compactedThrough = h.seq
        h.log.clear()
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (f: Failure) {
            f.status to buildJsonObject { put("error", f.code) }.bytes()
        } catch (e: Exception) {
            500 to buildJsonObject { put("error", "server_error") }.bytes()
        }
        val cover = status == 200 && ex.requestMethod == "GET" && ex.requestURI.rawPath.matches(Regex(".*/covers/[^/]+"))
        val type = if (cover) "image/jpeg" else "application/json"
        ex.answer(status, type, body)
    }

    private fun route(ex: HttpExchange): ByteArray {
        val path = ex.requestURI.rawPath.substringAfter("/api/v1", "")
        if (path.isEmpty()) throw Failure(404, "not_found")
        val version = ex.requestHeaders.getFirst("X-Spinebound-Version")?.toIntOrNull() ?: 0
        if (version < minVersion) throw Failure(426, "update_required")
        val query = fields(ex.requestURI.rawQuery.orEmpty())
        val parts = path.trim('/').split('/')
        val method = ex.requestMethod
        val raw = ex.requestBody.readBytes()
        fun json() = runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }
            .getOrElse { throw Failure(400, "bad_request") }

        when {
            method == "POST" && path == "/households" -> return createHousehold(json())
            method == "POST" && path == "/join" -> return join(json())
            method == "GET" && path == "/features" -> return featureFlags()
        }
        if (parts[0] != "households" || parts.size < 2) throw Failure(404, "not_found")
        val me = caller(ex)
        val h = me.household
        if (h.id != parts[1]) throw Failure(403, "forbidden")
        val rest = parts.drop(2)
        return when {
            method == "DELETE" && rest.isEmpty() -> ownerOnly(me) { h.deleted = true; ok() }
            method == "POST" && rest == listOf("invites") -> invite(h, json())
            method == "POST" && rest == listOf("ops") -> push(me, json())
            method == "GET" && rest == listOf("ops") -> pull(h, query["after"]?.toLongOrNull() ?: 0)
            method == "GET" && rest == listOf("snapshot") -> snapshot(h)
            method == "GET" && rest == listOf("devices") -> devices(me)
            method == "DELETE" && rest.size == 2 && rest[0] == "devices" -> revoke(me, rest[1])
            method == "GET" && rest == listOf("info") ->
                buildJsonObject { put("name", h.name); put("createdAt", h.createdAt) }.bytes()
            method == "PUT" && rest == listOf("name") -> {
                h.name = (json()["name"] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                ok()
            }
            method == "POST" && rest == listOf("owner") -> setOwner(me, json())
            method == "GET" && rest == listOf("mcp-keys") ->
                JsonArray(h.mcpKeys.values.map { JsonObject(it - "key") }).bytes()
            method == "POST" && rest == listOf("mcp-keys") -> createMcpKey(h, json())
            method == "DELETE" && rest.size == 2 && rest[0] == "mcp-keys" ->
                if (h.mcpKeys.remove(rest[1]) != null) ok() else throw Failure(404, "not_found")
            method == "POST" && rest == listOf("web-logins", "check") -> webLogin(json(), approve = null)
            method == "POST" && rest == listOf("web-logins") -> webLogin(json(), approve = h)
            method == "POST" && rest == listOf("series-facts") -> { h.seriesFacts += json(); ok() }
            method == "GET" && rest.size == 3 && rest[0] == "series" && rest[2] == "catalogue-volumes" ->
                catalogueVolumes(h, rest[1])
            method == "GET" && rest == listOf("series-volumes") ->
                seriesVolumes(query["name"] ?: throw Failure(400, "bad_request"), query["author"])
            method == "GET" && rest == listOf("hardcover", "book") -> hardcoverBook(query)
            method == "GET" && rest == listOf("covers") -> JsonArray(h.covers.keys.map(::JsonPrimitive)).bytes()
            method == "PUT" && rest.size == 2 && rest[0] == "covers" -> putCover(h, rest[1], raw)
            method == "GET" && rest.size == 2 && rest[0] == "covers" ->
                h.covers[rest[1]] ?: throw Failure(404, "not_found")
            else -> throw Failure(404, "not_found")
        }
    }

    private fun caller(ex: HttpExchange): Device {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = tokens[token] ?: throw Failure(401, "unauthorized")
        if (device.household.deleted) throw Failure(410, "household_deleted")
        device.lastSeenAt = now()
        return device
    }

    private fun ownerOnly(me: Device, block: () -> ByteArray): ByteArray =
        if (me.household.owner == me.id) block() else throw Failure(403, "owner_only")

    private fun createHousehold(body: JsonObject): ByteArray {
        val h = Household(id("h"), now())
        households[h.id] = h
        val device = addDevice(h, body)
        h.owner = device.id
        return joined(device, null)
    }

    private fun join(body: JsonObject): ByteArray {
        val code = normalize(body.text("code") ?: "")
        val invite = invites[code]?.takeIf { !it.used && !it.household.deleted } ?: throw Failure(404, "invalid_code")
        if (now() > invite.expiresAt) throw Failure(410, "invite_expired")
        invite.used = true
        return joined(addDevice(invite.household, body), invite.memberId)
    }

    private fun addDevice(h: Household, body: JsonObject): Device {
        val device = Device(
            id("d"), secret(), body.text("deviceName") ?: "Phone", body.text("platform") ?: "",
            body.text("appVersion") ?: "", now(), h,
        )
        h.devices[device.id] = device
        tokens[device.token] = device
        return device
    }

    private fun joined(device: Device, memberId: String?) = buildJsonObject {
        put("householdId", device.household.id)
        put("deviceId", device.id)
        put("deviceToken", device.token)
        put("members", buildJsonArray {
            for (m in device.household.live("Member")) add(buildJsonObject {
                put("id", m.id())
                put("name", m.text("name") ?: "")
                put("color", m.text("color") ?: "")
            })
        })
        memberId?.let { put("memberId", it) }
    }.bytes()

    private fun featureFlags() = buildJsonObject {
        for (name in listOf("readers", "formats", "boxsets", "shelfpos", "workmerge", "seriescache", "hardcover")) {
            put(name, name in features)
        }
    }.bytes()

    private fun invite(h: Household, body: JsonObject): ByteArray {
        val code = code()
        val expiresAt = now() + 7 * 24 * 3_600_000L
        invites[code] = Invite(h, body.text("memberId"), expiresAt)
        return buildJsonObject { put("code", code); put("expiresAt", expiresAt) }.bytes()
    }

    /** Appends the ops in order; an op seen before is skipped, an owner-only op from anyone else rejected. */
    private fun push(me: Device, body: JsonObject): ByteArray {
        val h = me.household
        val rejected = buildJsonArray {
            for (op in body["ops"]?.jsonArray.orEmpty().map { it.jsonObject }) {
                val opId = op.text("opId") ?: continue
                if (opId in h.opIds) continue
                val ownerOnly = op.text("table") == "MemberMerge" ||
                    (op.text("table") == "Member" && op.text("kind") == "DELETE")
                if (ownerOnly && h.owner != me.id) {
                    add(buildJsonObject { put("opId", opId); put("error", "owner_only") })
                    continue
                }
                h.opIds += opId
                h.seq++
                h.log += h.seq to op
                merge(h, op)
            }
        }
        return buildJsonObject { put("lastSeq", h.seq); put("rejected", rejected) }.bytes()
    }

    /** Last writer wins per field, by the op's clocks (or its hlc); a delete wins over older fields. */
    private fun merge(h: Household, op: JsonObject) {
        val table = op.text("table") ?: return
        val key = op.text("key") ?: return
        val hlc = op.text("hlc") ?: return
        val row = h.rows.getOrPut(table to key) { Row(table, key) }
        if (op.text("kind") == "DELETE") {
            if (row.fields.values.all { it.clock < hlc }) {
                row.fields.clear()
                row.deleted = maxOf(row.deleted, hlc)
            }
            return
        }
        val clocks = op["clocks"] as? JsonObject
        for ((field, value) in op["fields"]?.jsonObject.orEmpty()) {
            val clock = clocks?.text(field) ?: hlc
            val held = row.fields[field]
            if (clock > row.deleted && (held == null || clock > held.clock)) row.fields[field] = Cell(value, clock)
        }
    }

    private fun pull(h: Household, after: Long): ByteArray {
        if (after < h.compactedThrough) throw Failure(410, "compacted")
        val waiting = h.log.filter { it.first > after }
        val page = waiting.take(pageSize)
        return buildJsonObject {
            put("ops", JsonArray(page.map { it.second }))
            put("lastSeq", page.lastOrNull()?.first ?: after)
            put("more", waiting.size > page.size)
        }.bytes()
    }

    /** The household's state now: one UPSERT per live row, with its field clocks. */
    private fun snapshot(h: Household) = buildJsonObject {
        put("seq", h.seq)
        put("ops", buildJsonArray {
            for (row in h.rows.values.filter { it.fields.isNotEmpty() }) add(buildJsonObject {
                put("opId", "snapshot-${h.seq}-${row.table}-${row.key}")
                put("hlc", row.fields.values.maxOf { it.clock })
                put("device", h.id)
                put("table", row.table)
                put("key", row.key)
                put("kind", "UPSERT")
                put("fields", JsonObject(row.fields.mapValues { it.value.value }))
                put("clocks", JsonObject(row.fields.mapValues { JsonPrimitive(it.value.clock) }))
            })
        })
    }.bytes()

    private fun devices(me: Device): ByteArray {
        val claims = me.household.live("DeviceClaim").associate { it.id() to it.text("memberId") }
        return JsonArray(me.household.devices.values.map { d ->
            buildJsonObject {
                put("id", d.id)
                put("name", d.name)
                put("platform", d.platform)
                put("createdAt", d.createdAt)
                put("lastSeenAt", d.lastSeenAt)
                put("current", d.id == me.id)
                put("owner", d.id == me.household.owner)
                claims[d.id]?.let { put("reader", it) }
                put("appVersion", d.appVersion)
            }
        }).bytes()
    }

    /** A device leaves by revoking itself; only the owner revokes others. An owner who leaves passes the role on. */
    private fun revoke(me: Device, id: String): ByteArray {
        val h = me.household
        if (id != me.id && h.owner != me.id) throw Failure(403, "owner_only")
        val gone = h.devices.remove(id) ?: throw Failure(404, "not_found")
        tokens.remove(gone.token)
        if (h.owner == id) h.owner = h.devices.keys.firstOrNull() ?: ""
        return ok()
    }

    /** The owner hands the role on; [body]'s `confirm` must be the receiving phone's name as typed. */
    private fun setOwner(me: Device, body: JsonObject) = ownerOnly(me) {
        val target = me.household.devices[body.text("device")] ?: throw Failure(404, "not_found")
        if (!body.text("confirm").orEmpty().trim().equals(target.name.trim(), ignoreCase = true)) {
            throw Failure(400, "confirm_mismatch")
        }
        me.household.owner = target.id
        ok()
    }

    private fun createMcpKey(h: Household, body: JsonObject): ByteArray {
        val key = buildJsonObject {
            put("id", id("k"))
            put("label", body.text("label") ?: throw Failure(400, "bad_request"))
            put("scope", body.text("scope") ?: "READ")
            put("memberId", body.text("memberId"))
            put("createdAt", now())
            put("lastSeenAt", JsonNull)
            put("key", "sbk_" + secret())
        }
        h.mcpKeys[key.text("id")!!] = key
        return key.bytes()
    }

    /** Checks a browser's code, or with [approve] signs the browser in to that household. One use, 10 minutes. */
    private fun webLogin(body: JsonObject, approve: Household?): ByteArray {
        val code = normalize(body.text("code") ?: "")
        val login = webLogins[code]?.takeIf { it.approvedFor == null && now() <= it.expiresAt }
            ?: throw Failure(404, "invalid_code")
        if (approve == null) return login.request.bytes()
        login.approvedFor = approve.id
        return buildJsonObject { put("browser", login.request.text("browser")) }.bytes()
    }

    private fun putCover(h: Household, sha: String, bytes: ByteArray): ByteArray {
        if (sha256(bytes) != sha) throw Failure(400, "hash_mismatch")
        if (sha in h.covers) return ok()
        if (h.covers.values.sumOf { it.size.toLong() } + bytes.size > coverQuota) throw Failure(413, "quota")
        h.covers[sha] = bytes
        return ok()
    }

    /** A volume of a series as some household holds it: its work row and position. */
    private class Volume(val position: Double, val work: Row)

    /** The volumes of every household's series matching [matches], and the works the series facts place. */
    private fun volumes(matches: (name: String, hardcoverId: Long?) -> Boolean): List<Volume> {
        val found = ArrayList<Volume>()
        val live = households.values.filter { !it.deleted }
        for (h in live) {
            val series = h.live("Series").filter {
                matches(it.text("name").orEmpty(), (it.value("hardcoverSeriesId") as? JsonPrimitive)?.longOrNull)
            }.map { it.id() }.toSet()
            val works = h.live("Work").associateBy { it.id() }
            for (link in h.live("WorkSeries")) {
                val (workId, seriesId) = Json.parseToJsonElement(link.key).jsonArray.map { it.jsonPrimitive.content }
                val position = (link.value("position") as? JsonPrimitive)?.doubleOrNull ?: continue
                if (seriesId in series) works[workId]?.let { found += Volume(position, it) }
            }
        }
        for (facts in live.flatMap { it.seriesFacts }) {
            val isbn = facts.text("isbn13") ?: continue
            val work = live.flatMap { it.live("Work") }.firstOrNull { it.text("isbn13") == isbn } ?: continue
            for (hint in facts["series"]?.jsonArray.orEmpty().map { it.jsonObject }) {
                val position = (hint["position"] as? JsonPrimitive)?.doubleOrNull ?: continue
                if (matches(hint.text("name").orEmpty(), (hint["hardcoverId"] as? JsonPrimitive)?.longOrNull)) {
                    found += Volume(position, work)
                }
            }
        }
        // One volume per position, one with an ISBN first.
        return found.sortedWith(compareBy({ it.position }, { it.work.text("isbn13") == null }))
            .distinctBy { it.position }
    }

    private fun catalogueVolumes(h: Household, seriesId: String): ByteArray {
        val series = h.live("Series").firstOrNull { it.id() == seriesId } ?: throw Failure(404, "not_found")
        val name = nameKey(series.text("name").orEmpty())
        val hardcoverId = (series.value("hardcoverSeriesId") as? JsonPrimitive)?.longOrNull
        return JsonArray(volumes { n, id -> (hardcoverId != null && id == hardcoverId) || nameKey(n) == name }.map { v ->
            buildJsonObject {
                put("position", v.position)
                put("title", v.work.text("title").orEmpty())
                put("authors", authors(v.work))
                put("isbn13", v.work.text("isbn13"))
            }
        }).bytes()
    }

    private fun seriesVolumes(name: String, author: String?): ByteArray {
        val found = volumes { n, _ -> nameKey(n) == nameKey(name) }.filter { v ->
            v.position % 1.0 == 0.0 &&
                (author == null || v.work.text("authors").orEmpty().split('\n').any { it.equals(author.trim(), ignoreCase = true) })
        }
        return JsonArray(found.map { v ->
            buildJsonObject {
                put("position", v.position.toInt())
                put("title", v.work.text("title").orEmpty())
                put("authors", authors(v.work))
                v.work.text("coverUrl")?.let { put("coverUrl", it) }
                v.work.text("isbn13")?.let { put("isbn13", it) }
            }
        }).bytes()
    }

    /** What the households know of a book, found by ISBN, or by title and author. */
    private fun hardcoverBook(query: Map<String, String>): ByteArray {
        val live = households.values.filter { !it.deleted }
        val (h, work) = live.flatMap { h -> h.live("Work").map { h to it } }.firstOrNull { (_, w) ->
            if (query["isbn"] != null) w.text("isbn13") == query["isbn"]
            else query["title"] != null && w.text("title").equals(query["title"], ignoreCase = true) &&
                (query["author"] == null || w.text("authors").orEmpty().split('\n').any { it.equals(query["author"], ignoreCase = true) })
        } ?: return "{}".toByteArray()
        val id = work.id()
        val series = h.live("Series").associateBy { it.id() }
        return buildJsonObject {
            put("book", buildJsonObject {
                put("title", work.text("title").orEmpty())
                put("authors", authors(work))
                put("series", buildJsonArray {
                    for (link in h.live("WorkSeries")) {
                        val (workId, seriesId) = Json.parseToJsonElement(link.key).jsonArray.map { it.jsonPrimitive.content }
                        val s = series[seriesId]?.takeIf { workId == id } ?: continue
                        add(buildJsonObject {
                            put("name", s.text("name").orEmpty())
                            link.value("position")?.let { put("position", it) }
                            s.value("hardcoverSeriesId")?.let { put("hardcoverId", it) }
                            s.value("totalVolumes")?.let { put("totalVolumes", it) }
                        })
                    }
                })
                put("coverUrl", work.text("coverUrl"))
                put("labels", buildJsonArray {
                    for (label in h.live("WorkLabel")) {
                        val (workId, source, text) = Json.parseToJsonElement(label.key).jsonArray.map { it.jsonPrimitive.content }
                        if (workId != id || source != "HARDCOVER") continue
                        add(buildJsonObject {
                            put("source", source)
                            put("label", text)
                            label.value("weight")?.let { put("weight", it) }
                        })
                    }
                })
                work.text("description")?.let { put("description", it) }
                work.text("language")?.let { put("language", it) }
            })
        }.bytes()
    }

    private fun authors(work: Row) =
        JsonArray(work.text("authors").orEmpty().split('\n').filter { it.isNotBlank() }.map(::JsonPrimitive))

    private fun nameKey(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    /** An invite or web-login code: 8 characters none of which the app's code normalising changes. */
    private fun code(): String = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")

    private fun normalize(code: String) =
        code.uppercase().filter(Char::isLetterOrDigit).replace('I', '1').replace('L', '1').replace('O', '0')

    private fun id(prefix: String) = prefix + secret().take(12)

    private fun secret(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun ok() = "{}".toByteArray()

    private fun JsonElement.bytes() = toString().toByteArray()

    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    private companion object {
        const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    }
}
