package nl.zalvoto.spinebound

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import nl.zalvoto.spinebound.shared.DailyUsage

/**
 * The Hardcover API token: stored encrypted via [KeystoreSecret], exposed as a [status] flow that
 * updates whenever it's saved, cleared or flagged. `get()` is the raw access token.
 */
class HardcoverToken(context: Context) {
    private val prefs = context.getSharedPreferences("hardcover", Context.MODE_PRIVATE)
    private val secret = KeystoreSecret(ALIAS)

    // Decrypted token set (access/refresh/expiry); persisted as encrypted JSON under TOKEN.
    @Volatile private var tokens: HardcoverTokens? = decrypt()

    /**
     * Declared after tokens so that readStatus() sees the decrypted set at construction.
     */
    private val _status = MutableStateFlow(readStatus())
    val status: StateFlow<HardcoverStatus> = _status

    /**
     * Runs after the property initializers, so tokens already holds any stored credential.
     */
    init {
        // Debug builds: seed the token from the build-time seed token so it never has to be
        // re-typed. Only seeds once; the flag keeps a later disconnect from re-seeding on the next launch.
        if (BuildConfig.HARDCOVER_DEBUG_TOKEN.isNotBlank() && !prefs.getBoolean(DEBUG_SEEDED, false)) {
            // The flag is set even when a token already exists, so the seed is never applied
            // later.
            prefs.edit().putBoolean(DEBUG_SEEDED, true).apply()
            if (tokens == null) save(BuildConfig.HARDCOVER_DEBUG_TOKEN, null)
        }
    }

    fun get(): String? = tokens?.access
    /** Full token set (incl. refresh + expiry); null if not connected. */
    fun oauthTokens(): HardcoverTokens? = tokens

    /**
     * A null username is written as well, which removes any stored username.
     */
    fun save(value: String, username: String?) =
        save(HardcoverTokens(access = value.trim()), username)

    /** Saves a full token set (OAuth or pasted); a fresh save clears any previous rejection. */
    fun save(value: HardcoverTokens, username: String? = prefs.getString(USERNAME, null)) {
        // The default username parameter keeps the current username when a save supplies none.
        tokens = value
        // commit(): written synchronously.
        prefs.edit()
            .putString(TOKEN, secret.encrypt(Json.encodeToString(HardcoverTokens.serializer(), value)))
            .putString(USERNAME, username)
            .putBoolean(REJECTED, false)
            .commit()
        _status.value = readStatus()
    }

    fun clear() {
        tokens = null
        // Usage counters and the debug-seed flag survive a disconnect.
        prefs.edit().remove(TOKEN).remove(USERNAME).remove(REJECTED).apply()
        _status.value = readStatus()
    }

    /** Flags the stored token as rejected by the API; cleared on any (re)save or [markAccepted]. */
    fun markRejected() {
        // The token itself is kept, so status stays connected alongside rejected.
        prefs.edit().putBoolean(REJECTED, true).apply()
        _status.value = readStatus()
    }

    /** Updates the username and clears any rejection without re-saving the token. */
    fun markAccepted(username: String?) {
        prefs.edit().putString(USERNAME, username).putBoolean(REJECTED, false).apply()
        _status.value = readStatus()
    }

    /** Hardcover daily-request counter ({day, count}). */
    fun getUsage(): DailyUsage =
        DailyUsage(prefs.getLong(USAGE_DAY, 0L), prefs.getInt(USAGE_COUNT, 0))
    fun setUsage(value: DailyUsage) {
        prefs.edit().putLong(USAGE_DAY, value.day).putInt(USAGE_COUNT, value.count).apply()
    }

    private fun readStatus() =
        HardcoverStatus(
            connected = tokens != null,
            oauth = tokens?.refresh != null,
            username = prefs.getString(USERNAME, null),
            rejected = prefs.getBoolean(REJECTED, false),
        )

    private fun decrypt(): HardcoverTokens? {
        val blob = prefs.getString(TOKEN, null) ?: return null
        val plain = secret.decrypt(blob)
            // Pre-OAuth installs stored the raw access token (not JSON) — wrap it so it keeps working.
            ?.let { if (it.startsWith("{")) runCatching { Json.decodeFromString<HardcoverTokens>(it) }.getOrNull() else HardcoverTokens(it) }
        // Only the token is removed and the username survives, so status can carry a username
        // while disconnected.
        if (plain == null) { prefs.edit().remove(TOKEN).apply(); return null } // undecryptable / unparsable → drop
        return plain
    }

    private companion object {
        // Debug-seed one-shot flag (see init).
        const val DEBUG_SEEDED = "debugSeeded"

        /**
         * Renaming any of these keys orphans data already stored under the old name.
         */
        const val ALIAS = "hardcover-token"
        const val TOKEN = "token"
        const val USERNAME = "username"
        const val REJECTED = "rejected"
        const val USAGE_DAY = "usageDay"
        const val USAGE_COUNT = "usageCount"
    }
}
