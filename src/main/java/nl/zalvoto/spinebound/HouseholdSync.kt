package nl.zalvoto.spinebound

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import nl.zalvoto.spinebound.shared.CatalogueVolume
import nl.zalvoto.spinebound.shared.Features
import nl.zalvoto.spinebound.shared.HardcoverBooks
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesFacts
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.queueLibraryResend
import nl.zalvoto.spinebound.shared.syncState

class HouseholdSync(
    private val context: Context,
    private val db: () -> SpineboundDatabase,
    private val library: Library,
    private val covers: CoverStore,
    private val wipe: suspend () -> Unit,
) {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
    private val secret = KeystoreSecret("sync-device-token")
    private val lock = Mutex()
    private val coverLock = Mutex()
    private var watcher: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile var paused: Boolean = false

    @Volatile private var lastAttempt = -60_000L

    @Volatile private var lastFailed = false

    private val _status = MutableStateFlow(readStatus())
    val status: StateFlow<SyncStatus> = _status

    val joinRequest = MutableStateFlow<String?>(null)

    val serverHardcover: HardcoverBooks = ServerHardcover(this)

    private val catalogueVolumes = ConcurrentHashMap<String, List<CatalogueVolume>>()

    private val server: String?
        get() = prefs.getString(SERVER, null)
    private val household: String?
        get() = prefs.getString(HOUSEHOLD, null)
    private val device: String?
        get() = prefs.getString(DEVICE, null)
    private val token: String?
        get() = prefs.getString(TOKEN, null)?.let { secret.decrypt(it) }

    private fun client(): SyncClient = SyncClient(server!!, token)

    /** A household cover's URL. */
    fun serverCover(hash: String): String? {
        val household = household ?: return null
        val server = server ?: return null
        return "${InviteLink.serverUrl(server)}/api/v1/households/$household/covers/$hash"
    }

    /** The token needed to download a cover from the household, nothing outside it. */
    fun coverAuth(url: String): String? {
        val token = token ?: return null
        // An empty hash yields the shared prefix, which ends in "/covers/".
        val base = serverCover("") ?: return null
        // The token is returned only for URLs under this household's cover path, so it is never
        // sent with a request to any other host or path.
        return token.takeIf { url.startsWith(base) }
    }

    /** Shares a book's series hints with the household. Skipped when this
     *  household does not offer the series cache. */
    fun shareSeries(isbn: Isbn, series: List<SeriesHint>) {
        val household = household ?: return
        // client() asserts the server is non-null, so a missing server skips sharing here.
        if (!_status.value.seriescache || server == null) return
        scope.launch {
            // Sharing is fire-and-forget; any failure is dropped.
            runCatching { client().putSeriesFacts(household, SeriesFacts(isbn.isbn13, series = series)) }
        }
    }

    /** Catalogue volumes already fetched for a series, if any. */
    fun cachedCatalogueVolumes(seriesId: String): List<CatalogueVolume>? =
        catalogueVolumes[seriesId]

    /** The household's catalogue volumes for a series. A fetched list is kept
     *  in memory; a failed lookup returns null and is tried again next time. */
    suspend fun catalogueVolumes(seriesId: String): List<CatalogueVolume>? {
        cachedCatalogueVolumes(seriesId)?.let { return it }
        val household = household ?: return null
        // A missing server makes client() throw inside runCatching, which gives null, the same as
        // a failed lookup.
        val fetched = runCatching { client().catalogueVolumes(household, seriesId) }.getOrNull()
        // Only successful results are cached, so failures are fetched again.
        if (fetched != null) catalogueVolumes[seriesId] = fetched
        return fetched
    }

    /**
     * These keys must match the ones readStatus reads.
     */
    private fun SharedPreferences.Editor.putFeatures(features: Features) =
        putBoolean(READERS, features.readers)
            .putBoolean(FORMATS, features.formats)
            .putBoolean("boxsets", features.boxsets)
            .putBoolean("shelfpos", features.shelfpos)
            .putBoolean("workmerge", features.workmerge)
            .putBoolean("seriescache", features.seriescache)
            .putBoolean("hardcover", features.hardcover)

    /**
     * Stored zeros mean "never" or "unknown", so lastSync and devices become null. Connected only
     * checks that an encrypted token is stored and does not decrypt it.
     */
    private fun readStatus() = SyncStatus(
        connected = prefs.getString(TOKEN, null) != null,
        server = server,
        lastSync = prefs.getLong(LAST_SYNC, 0L).takeIf { it > 0 },
        lastError = prefs.getString(LAST_ERROR, null),
        lastErrorDetail = prefs.getString(LAST_ERROR_DETAIL, null),
        removed = prefs.getBoolean(REMOVED, false),
        deleted = prefs.getBoolean(DELETED, false),
        devices = prefs.getInt(DEVICES, 0).takeIf { it > 0 },
        owner = prefs.getBoolean(OWNER, false),
        readers = prefs.getBoolean(READERS, false),
        formats = prefs.getBoolean(FORMATS, false),
        boxsets = prefs.getBoolean("boxsets", false),
        shelfpos = prefs.getBoolean("shelfpos", false),
        workmerge = prefs.getBoolean("workmerge", false),
        seriescache = prefs.getBoolean("seriescache", false),
        hardcover = prefs.getBoolean("hardcover", false),
        device = device,
        updateRequired = prefs.getBoolean(UPDATE_REQUIRED, false),
    )

    private fun publish(running: Boolean = false, progress: SyncProgress? = null) {
        // Running and progress are never persisted; every publish rebuilds everything else from
        // preferences.
        _status.value = readStatus().copy(running = running, progress = progress)
    }

    /** Starts syncing once `after` has finished, or after five seconds at most. */
    fun start(after: Job? = null) {
        lastAttempt = SystemClock.elapsedRealtime()
        scope.launch {
            // A timeout cancels only the wait; the `after` job itself keeps running. With no job
            // given, syncing starts at once.
            withTimeoutOrNull(5_000) { after?.join() }
            // Runs before the resend and scheduling, so a restored or wiped database leaves the
            // household before anything is queued for it.
            reconcile()
            if (_status.value.connected) {
                if (!prefs.getBoolean("resentLibrary2", false)) {
                    // The whole library is queued for sending once.
                    db().queueLibraryResend()
                    // The flag is written only after queueing succeeds, so a failed queueing is
                    // tried again on the next start.
                    prefs.edit().putBoolean("resentLibrary2", true).apply()
                }
                schedule()
                requestSync()
            }
        }
    }

    /**
     * Leaves the household when the database's stored household no longer
     * matches this device's, as after a restore or wipe.
     */
    private suspend fun reconcile() {
        if (token == null) return
        val server = db().syncState(HOUSEHOLD)
        // Compares the household stored in the database with the one in preferences; any
        // difference, including one side being null, leaves the household.
        if (server == household) return
        Log.i("SpineboundSync", "The database left the household (restore or wipe); this device leaves it too")
        // A failed revoke, including a missing household or device, is ignored; the device forgets
        // the household locally regardless.
        runCatching { client().revoke(household!!, device!!) }
        forget(false)
    }

    private companion object {
        const val SERVER = "server"
        const val HOUSEHOLD = "household"
        const val DEVICE = "device"
        const val TOKEN = "token"
        const val LAST_SYNC = "lastSync"
        const val LAST_ERROR = "lastError"
        const val LAST_ERROR_DETAIL = "lastErrorDetail"
        const val REMOVED = "removed"
        const val DELETED = "deleted"
        const val DEVICES = "devices"
        const val OWNER = "owner"
        const val READERS = "readers"
        const val FORMATS = "formats"
        const val UPDATE_REQUIRED = "updateRequired"
    }
}
