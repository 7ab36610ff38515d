/*
 * Client for a household sync server that speaks JSON over HTTP. Each public method builds a path
 * under the shared base URL and serializes any request object with the companion's Json instance.
 * It then goes either through call, which decodes the response body as JSON into the declared
 * return type, or straight through request, which returns or discards the raw bytes. request does
 * the blocking I/O on the IO dispatcher, attaches the optional bearer token, and turns any non-2xx
 * status into a SyncHttpException. A few callers catch that exception and turn a 404 into a
 * default value or null.
 */
package nl.zalvoto.spinebound

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import nl.zalvoto.spinebound.shared.ApproveWebLogin
import nl.zalvoto.spinebound.shared.CLIENT_VERSION_HEADER
import nl.zalvoto.spinebound.shared.CatalogueVolume
import nl.zalvoto.spinebound.shared.DeviceInfo
import nl.zalvoto.spinebound.shared.ErrorBody
import nl.zalvoto.spinebound.shared.Features
import nl.zalvoto.spinebound.shared.HardcoverAnswer
import nl.zalvoto.spinebound.shared.HouseholdInfo
import nl.zalvoto.spinebound.shared.HouseholdRename
import nl.zalvoto.spinebound.shared.Invite
import nl.zalvoto.spinebound.shared.JoinRequest
import nl.zalvoto.spinebound.shared.Joined
import nl.zalvoto.spinebound.shared.McpKey
import nl.zalvoto.spinebound.shared.NewDevice
import nl.zalvoto.spinebound.shared.NewInvite
import nl.zalvoto.spinebound.shared.NewMcpKey
import nl.zalvoto.spinebound.shared.Pulled
import nl.zalvoto.spinebound.shared.PushOps
import nl.zalvoto.spinebound.shared.Pushed
import nl.zalvoto.spinebound.shared.SeriesFacts
import nl.zalvoto.spinebound.shared.SeriesVolume
import nl.zalvoto.spinebound.shared.SetOwner
import nl.zalvoto.spinebound.shared.Snapshot
import nl.zalvoto.spinebound.shared.SyncOp
import nl.zalvoto.spinebound.shared.WebLoginApproved
import nl.zalvoto.spinebound.shared.WebLoginRequest

/**
 * Spinebound Sync server client. The server speaks JSON over HTTP; requests
 * go through plain HttpURLConnection.
 */
class SyncClient(server: String, private val token: String? = null) {
    /**
     * The server string goes through InviteLink.serverUrl and gets "/api/v1" appended; request
     * concatenates each path straight onto this, so every path must start with "/".
     */
    private val base = "${InviteLink.serverUrl(server)}/api/v1"

    suspend fun createHousehold(device: NewDevice): Joined =
        call("POST", "/households", json.encodeToString(NewDevice.serializer(), device))

    suspend fun join(request: JoinRequest): Joined =
        call("POST", "/join", json.encodeToString(JoinRequest.serializer(), request))

    /**
     * With explicitNulls off, a null memberId is left out of the JSON body rather than sent as
     * null.
     */
    suspend fun invite(household: String, memberId: String? = null): Invite =
        call("POST", "/households/$household/invites",
            json.encodeToString(NewInvite.serializer(), NewInvite(memberId)))

    /** Feature flags. A 404 degrades to "nothing claimed": a server without
     *  the endpoint simply doesn't advertise anything. */
    suspend fun features(): Features = try {
        call("GET", "/features")
    } catch (e: SyncHttpException) {
        // Only a 404 becomes a default-constructed Features; other statuses and I/O failures still
        // propagate to the caller.
        if (e.status == 404) Features() else throw e
    }

    suspend fun push(household: String, ops: List<SyncOp>): Pushed =
        call("POST", "/households/$household/ops",
            json.encodeToString(PushOps.serializer(), PushOps(ops)))

    /**
     * The after value is interpolated unencoded into the query; being a Long, it needs no
     * escaping.
     */
    suspend fun pull(household: String, after: Long): Pulled =
        call("GET", "/households/$household/ops?after=$after")

    suspend fun snapshot(household: String): Snapshot =
        call("GET", "/households/$household/snapshot")

    suspend fun devices(household: String): List<DeviceInfo> =
        call("GET", "/households/$household/devices")

    suspend fun info(household: String): HouseholdInfo =
        call("GET", "/households/$household/info")

    /**
     * Uses request instead of call because the response body is never decoded; a null name is
     * omitted from the JSON, as with the other optional fields.
     */
    suspend fun rename(household: String, name: String?) {
        request(
            "PUT", "/households/$household/name",
            json.encodeToString(HouseholdRename.serializer(), HouseholdRename(name)).toByteArray(),
            "application/json",
        )
    }

    suspend fun revoke(household: String, device: String) {
        // With a null body, request neither opens the output stream nor sets Content-Type, so the
        // DELETE goes out with no payload.
        request("DELETE", "/households/$household/devices/$device", null, null)
    }

    suspend fun setOwner(household: String, device: String, confirm: String) {
        request(
            "POST", "/households/$household/owner",
            json.encodeToString(SetOwner.serializer(), SetOwner(device, confirm)).toByteArray(),
            "application/json",
        )
    }

    suspend fun mcpKeys(household: String): List<McpKey> =
        call("GET", "/households/$household/mcp-keys")

    suspend fun createMcpKey(household: String, key: NewMcpKey): McpKey =
        call("POST", "/households/$household/mcp-keys",
            json.encodeToString(NewMcpKey.serializer(), key))

    suspend fun revokeMcpKey(household: String, id: String) {
        request("DELETE", "/households/$household/mcp-keys/$id", null, null)
    }

    suspend fun approveWebLogin(household: String, code: String): WebLoginApproved =
        call("POST", "/households/$household/web-logins",
            json.encodeToString(ApproveWebLogin.serializer(), ApproveWebLogin(code)))

    /**
     * Sends the same ApproveWebLogin body as approveWebLogin, but to the /check path, and decodes
     * a WebLoginRequest instead.
     */
    suspend fun checkWebLogin(household: String, code: String): WebLoginRequest =
        call("POST", "/households/$household/web-logins/check",
            json.encodeToString(ApproveWebLogin.serializer(), ApproveWebLogin(code)))

    suspend fun deleteHousehold(household: String) {
        request("DELETE", "/households/$household", null, null)
    }

    suspend fun catalogueVolumes(household: String, seriesId: String): List<CatalogueVolume> =
        call("GET", "/households/$household/series/$seriesId/catalogue-volumes")

    /** Looks up one volume on Hardcover through the household server. */
    suspend fun hardcoverBook(
        household: String,
        isbn13: String?,
        title: String?,
        author: String?,
    ): HardcoverAnswer {
        // Only non-null arguments become parameters, each value URL-encoded; for example isbn13 =
        // "9780000000000", title = null and author = "Le Guin" give
        // "isbn=9780000000000&author=Le+Guin". If all three are null, params is empty and the URL
        // ends in a bare "?".
        val params = listOfNotNull(
            isbn13?.let { "isbn" to it },
            title?.let { "title" to it },
            author?.let { "author" to it },
        ).joinToString("&") { (k, v) ->
            "$k=" + URLEncoder.encode(v, "UTF-8")
        }
        return call("GET", "/households/$household/hardcover/book?$params")
    }

    /** Volumes of a series, looked up server-side by name and optional author. */
    suspend fun seriesVolumes(household: String, name: String, author: String?): List<SeriesVolume> {
        // name is always the first parameter; author is appended only when non-null.
        val params = listOfNotNull(
            "name" to name,
            author?.let { "author" to it },
        ).joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return call("GET", "/households/$household/series-volumes?$params")
    }

    suspend fun putSeriesFacts(household: String, facts: SeriesFacts) {
        request(
            "POST", "/households/$household/series-facts",
            json.encodeToString(SeriesFacts.serializer(), facts).toByteArray(),
            "application/json",
        )
    }

    /** Uploads one cover image under its content hash. */
    suspend fun putCover(household: String, sha: String, bytes: ByteArray) {
        // The bytes go out unchanged as application/octet-stream, with Content-Length fixed to
        // bytes.size.
        request("PUT", "/households/$household/covers/$sha", bytes, "application/octet-stream")
    }

    /** The shas this household's server holds. Null when the server answers 404. */
    suspend fun coverList(household: String): Set<String>? =
        try {
            // The response is parsed as a JSON array of strings and collapsed into a Set, so
            // duplicate shas disappear; the "application/json" type has no effect here because
            // there is no body.
            json.decodeFromString(
                ListSerializer(String.serializer()),
                request("GET", "/households/$household/covers", null, "application/json").decodeToString(),
            ).toSet()
        } catch (e: SyncHttpException) {
            if (e.status == 404) null else throw e
        }

    /** Downloads a cover's raw bytes, or null if the server doesn't have it. */
    suspend fun cover(household: String, sha: String): ByteArray? =
        try {
            // Returns the raw response bytes undecoded; a 404 becomes null and any other error
            // status is rethrown.
            request("GET", "/households/$household/covers/$sha", null, null)
        } catch (e: SyncHttpException) {
            if (e.status == 404) null else throw e
        }

    /**
     * inline with reified T lets decodeFromString pick the serializer from the call site's
     * expected type. Request bodies are encoded and responses decoded as UTF-8.
     */
    private suspend inline fun <reified T> call(method: String, path: String, body: String? = null): T =
        json.decodeFromString(
            request(method, path, body?.toByteArray(), "application/json").decodeToString(),
        )

    private suspend fun request(method: String, path: String, body: ByteArray?, type: String?): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = URL("$base$path").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                // Timeouts are in milliseconds: 10 s to connect and 30 s between reads. Hitting
                // either surfaces as an I/O exception, not a SyncHttpException.
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("User-Agent", "Spinebound/0.5.7 (Android)")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty(CLIENT_VERSION_HEADER, "5007")
                // Without a token, no Authorization header is sent at all.
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", type)
                    // The fixed-length mode has to be set before outputStream is opened; it sends
                    // Content-Length and streams the body instead of buffering it.
                    conn.setFixedLengthStreamingMode(body.size)
                    conn.outputStream.use { it.write(body) }
                }
                // Reading responseCode is what actually sends the request. Any 2xx body is read
                // completely into memory.
                if (conn.responseCode in 200..299) {
                    conn.inputStream.use { it.readBytes() }
                } else {
                    // Prefer the server's error code from the body; fall back to the HTTP status.
                    val errorText = conn.errorStream?.use { it.readBytes().decodeToString() }
                    // runCatching covers a body that is missing, not JSON, or lacks the error
                    // field. For example, a 502 with an HTML page throws SyncHttpException(502,
                    // "http_502").
                    val error = runCatching {
                        errorText?.let { json.decodeFromString(ErrorBody.serializer(), it).error }
                    }.getOrNull()
                    throw SyncHttpException(conn.responseCode, error ?: "http_${conn.responseCode}")
                }
            } finally {
                // Runs on success and on every throw, so the connection is released either way.
                conn.disconnect()
            }
        }

    private companion object {
        // explicitNulls = false: empty optionals are omitted entirely instead of
        // sent as `null`.
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}

/**
 * A top-level constant next to the class; SyncClient takes its server as a constructor argument
 * and doesn't read this value.
 */
const val DEFAULT_SERVER = "https://spinebound.example"
