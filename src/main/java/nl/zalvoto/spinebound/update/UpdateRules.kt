package nl.zalvoto.spinebound.update

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Pure logic for the in-app updater — no Android. Kept here so the version-comparison rules
 * and JSON parse are unit-testable on the JVM.
 */
object UpdateRules {

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    const val CHECK_INTERVAL_MS = 86_400_000L

    /**
     * Lets newer manifests add fields without breaking the parse in older app builds.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Turns an update error into a user-facing message plus a technical detail line. */
    fun describeFailure(e: Throwable): UpdateFailure {
        val userMessage = when (e) {
            is HttpStatusException -> "Couldn't reach the update server (${e.code}). Try again later."
            is UnknownHostException, is ConnectException, is NoRouteToHostException ->
                "No connection to the update server. Check your network and try again."
            is SocketTimeoutException -> "The update server took too long to answer. Try again later."
            is HashMismatch, is NotAnUpdate -> e.message ?: ""
            else -> "The update failed${e.message?.let { ": $it" } ?: "."} You can also download it in the browser."
        }
        // The detail line is never empty, for example "IOException: no message".
        return UpdateFailure(userMessage, "${e.javaClass.simpleName}: ${e.message ?: "no message"}")
    }

    /** Parses the manifest JSON, ignoring unknown keys. */
    fun parse(text: String): UpdateManifest = json.decodeFromString<UpdateManifest>(text)

    /**
     * True when [m] is a real upgrade for the running app on this device: a strictly higher
     * versionCode, and a minSdk the OS satisfies. We never offer a downgrade or an unsupported APK.
     */
    fun isOffered(m: UpdateManifest, installedCode: Long, sdk: Int): Boolean =
        m.versionCode > installedCode && m.minSdk <= sdk

    /**
     * Which changelog entries to show: everything newer than what the user is on. Matches by the
     * installed versionName (not code, since code can be synthetic). If we can't find a match
     * (e.g. installed version pre-dates the changelog ring) we show the whole changelog.
     */
    fun entriesSince(m: UpdateManifest, installedName: String): List<ChangelogEntry> {
        // versionName may carry a "-pre" / "-beta" suffix in dev; compare on the leading MAJOR.MINOR.PATCH.
        val installedBase = installedName.substringBefore('-')
        val idx = m.changelog.indexOfFirst { it.versionName == installedBase }
        // The changelog is newest first, so take(idx) keeps only entries strictly newer than the
        // installed one. For [1.5.0, 1.4.2, 1.4.1] with "1.4.1-beta" installed, idx is 2 and 1.5.0
        // and 1.4.2 are shown. A match at index 0 gives an empty list.
        return if (idx < 0) m.changelog else m.changelog.take(idx)
    }

    /** Lowercase-hex SHA-256 of [input], streamed so we never hold the APK in memory. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            // read returns -1 only at end of stream, and 0 does not end the loop.
            if (n < 0) break
            // Only the first n bytes of buf are fresh, and the last read usually fills it partly.
            digest.update(buf, 0, n)
        }
        // "%02x" pads each byte to two digits and prints negative bytes unsigned (-1 becomes
        // "ff"). The result is always 64 lowercase characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** True when [input]'s bytes hash to [expected] (case-insensitive). Streams the input. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun hashMatches(input: InputStream, expected: String): Boolean =
        sha256Hex(input).equals(expected.trim(), ignoreCase = true)

    /** A check is due when none was recorded, the clock went backwards, or the interval has passed. */
    fun isCheckDue(lastMs: Long, nowMs: Long): Boolean =
        lastMs <= 0L || nowMs < lastMs || nowMs - lastMs >= CHECK_INTERVAL_MS
}
