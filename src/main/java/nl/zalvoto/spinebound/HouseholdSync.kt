package nl.zalvoto.spinebound

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.zalvoto.spinebound.shared.CatalogueVolume
import nl.zalvoto.spinebound.shared.DeviceInfo
import nl.zalvoto.spinebound.shared.Features
import nl.zalvoto.spinebound.shared.HardcoverBooks
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.JoinRequest
import nl.zalvoto.spinebound.shared.Joined
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.McpKey
import nl.zalvoto.spinebound.shared.NewDevice
import nl.zalvoto.spinebound.shared.NewMcpKey
import nl.zalvoto.spinebound.shared.SeriesFacts
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.WebLoginApproved
import nl.zalvoto.spinebound.shared.WebLoginRequest
import nl.zalvoto.spinebound.shared.ackOutbox
import nl.zalvoto.spinebound.shared.applyRemote
import nl.zalvoto.spinebound.shared.applySnapshot
import nl.zalvoto.spinebound.shared.flushSync
import nl.zalvoto.spinebound.shared.normalizeCode
import nl.zalvoto.spinebound.shared.outbox
import nl.zalvoto.spinebound.shared.outboxSize
import nl.zalvoto.spinebound.shared.outsideUrl
import nl.zalvoto.spinebound.shared.queueLibraryResend
import nl.zalvoto.spinebound.shared.queueWholeLibrary
import nl.zalvoto.spinebound.shared.resetSync
import nl.zalvoto.spinebound.shared.restartFromSnapshot
import nl.zalvoto.spinebound.shared.setDeviceMember
import nl.zalvoto.spinebound.shared.startSync
import nl.zalvoto.spinebound.shared.syncState
import nl.zalvoto.spinebound.shared.syncWrite

/**
 * Household pairing plus history sync for this device. It talks to the paired server over the shared
 * [SyncClient] and merges changes into Room through the shared sync code. Runs off the main thread; a
 * periodic [SyncWorker] keeps it going when the app is closed.
 *
 * Household operations for this device: claiming a member, invitations, devices,
 * renaming, MCP keys and web logins. Calls to the server go through [guarded].
 */
class HouseholdSync(
    private val context: Context,
    internal val db: () -> SpineboundDatabase,
    private val library: Library,
    internal val covers: CoverStore,
    /** Clears the local library before it is rebuilt from a server snapshot. */
    private val wipe: suspend () -> Unit,
) {
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
    private val secret = KeystoreSecret("sync-device-token")

    // Serialises household changes against sync() so they can't overlap.
    private val lock = Mutex()
    /**
     * Lets only one cover transfer run at a time, so two runs never read or write the same cover
     * file at once.
     */
    private val coverLock = Mutex()
    private var watcher: Job? = null

    /**
     * SupervisorJob keeps one failed sync from cancelling the watcher or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Volatile so a pause set on another thread is seen by the check in clearAndResync.
     */
    @Volatile var paused: Boolean = false

    // When the last sync round started (elapsed real time), so the foreground check rests between
    // rounds rather than hammering the server.
    @Volatile private var lastAttempt = -60_000L

    // True when the last sync ended in an error, so a foreground check can tell whether a retry is
    // due. Volatile: written by the sync coroutine, read on resume.
    /** Set when a sync run doesn't get through; cleared when one succeeds. */
    @Volatile private var lastFailed = false

    /**
     * Initialised after prefs, which readStatus() reads; property initialisers run top to bottom, so
     * this must stay below prefs.
     */
    private val _status = MutableStateFlow(readStatus())
    val status: StateFlow<SyncStatus> = _status

    val joinRequest = MutableStateFlow<String?>(null)

    val serverHardcover: HardcoverBooks = HouseholdSyncServerHardcover(this)

    private val catalogueVolumes = ConcurrentHashMap<String, List<CatalogueVolume>>()

    internal val server: String?
        get() = prefs.getString(SERVER, null)
    internal val household: String?
        get() = prefs.getString(HOUSEHOLD, null)
    internal val device: String?
        get() = prefs.getString(DEVICE, null)
    private val token: String?
        get() = prefs.getString(TOKEN, null)?.let { secret.decrypt(it) }

    internal fun client(): SyncClient = SyncClient(server!!, token)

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
        error = prefs.getString(LAST_ERROR, null),
        errorDetail = prefs.getString(LAST_ERROR_DETAIL, null),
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
        deviceId = device,
        updateRequired = prefs.getBoolean(UPDATE_REQUIRED, false),
    )

    internal fun publish(running: Boolean = false, progress: SyncProgress? = null) {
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
            // household before anything is queued for it. Under the lock, so a create or join that is
            // connecting isn't taken for a database that left the household.
            lock.withLock { reconcile() }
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

    /**
     * Schedules the periodic background sync and watches the local store, so a change queued while the
     * app is open syncs within a few seconds and any other is swept up on the next ~15-minute pass.
     */
    private fun schedule() {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // KEEP leaves an existing periodic request alone, so repeated schedule() calls don't
        // restart its 15-minute period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "sync-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build(),
        )
        watchChanges()
    }

    // Debounced watch for new pending changes, which kicks an immediate sync. The debounce collapses a
    // burst of writes into one request.
    private fun watchChanges() {
        // Cancels any earlier watcher so repeated schedule() calls don't stack collectors and fire
        // duplicate syncs.
        watcher?.cancel()
        watcher = scope.launch {
            // A zero count never triggers. A count that keeps changing every second syncs only
            // after 5 s without a change.
            db().dao().pendingSyncChanges().filter { it > 0 }.debounce(5_000).collect { requestSync() }
        }
    }

    /** Ends this sync's background work, as the end of its process does. */
    fun close() = scope.cancel()

    /** Runs a push/pull in the background, scheduling a retry if it fails. */
    fun requestSync() {
        scope.launch { if (!sync()) retryLater() }
    }

    /**
     * Pushes and pulls now on the sync scope and reports the outcome (the status error, null on
     * success). Never blocks the caller's thread.
     */
    suspend fun refresh(): String? = scope.async {
        if (!sync()) retryLater()
        _status.value.error
    }.await()

    /**
     * Call when the app returns to the foreground. Kicks an immediate sync if one is due.
     */
    fun syncOnResume() {
        // lastAttempt starts a minute back, so before any round the first resume is due.
        val due = resumeSyncDue(
            _status.value.connected,
            lastFailed,
            SystemClock.elapsedRealtime() - lastAttempt,
        )
        if (due) requestSync()
    }

    // Schedules a one-off retry through WorkManager, with exponential backoff, once the network is up.
    private fun retryLater() {
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE keeps at most one pending retry; a newer failure supersedes the older request.
        WorkManager.getInstance(context).enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * Publishes this device's current daily window (public shares, or all with [includePrivate]) to
     * the household so other members see it; no-op when unpaired. [progress] receives the snapshot
     * counts. Serialised on [lock] so it doesn't overlap a sync.
     */
    fun publishSnapshot(includePrivate: Boolean = false, progress: SyncProgress? = null) {
        val server = prefs.getString("server", null) ?: return
        val household = prefs.getString("household", null) ?: return
        val device = prefs.getString("device", null) ?: return
        // The token is stored encrypted. Any missing value returns before launching, so an
        // unpaired device does nothing.
        val token = prefs.getString("token", null)?.let(secret::decrypt) ?: return
        scope.launch {
            lock.withLock {
                val client = SyncClient(server, token = token)
                // A failed publish (no connection) is dropped, not let crash the app; it isn't
                // marked published, so it goes out on the next publish.
                runCatching { publishDailySnapshot(db(), device, household, client, includePrivate, progress) }
            }
        }
    }

    /**
     * Creates a new household with this device as its owner, queues the whole library for upload and
     * returns how many changes were queued.
     */
    suspend fun create(): Int = lock.withLock {
        // The server address goes through the outside-host setting, which can point it at this machine.
        val server = outsideUrl(DEFAULT_SYNC_SERVER)
        val client = SyncClient(server)
        val joined = client.createHousehold(deviceInfo())
        // Reached only after createHousehold succeeds, so a failed create leaves the previous sync
        // state and prefs untouched.
        db().syncWrite { resetSync() }
        connect(server, joined)
        prefs.edit().putBoolean(KEY_OWNER, true).putInt(KEY_DEVICES, 1)
            .putFeatures(SyncClient(server).features()).commit()
        // Record this device's member locally before the library is queued.
        db().dao().localMemberIdNow()?.let { db().syncWrite { setDeviceMember(it, readers) } }
        val queued = db().syncWrite { queueWholeLibrary() }
        // publishSnapshot() launches its own coroutine and waits on lock, so it runs only after create()
        // releases it; calling it inline here would deadlock on the non-reentrant Mutex.
        publishSnapshot()
        schedule()
        requestSync()
        queued
    }

    private fun deviceInfo(): NewDevice =
        NewDevice(Build.MODEL.ifBlank { "Android phone" }, "android", "0.5.7")
    suspend fun join(link: InviteLink): Joined = SyncClient(link.server).join(
        JoinRequest(link.code, deviceInfo().deviceName, "android", "0.5.7"),
    )

    private suspend fun connect(serverUrl: String, joined: Joined) {
        // commit() writes synchronously, so the new ids and token are on disk before startSync
        // runs. Clearing lastSync, lastError, removed and deleted keeps the previous household's state
        // from showing.
        prefs.edit()
            .putString("server", serverUrl)
            .putString("household", joined.householdId)
            .putString("device", joined.deviceId)
            .putString("token", secret.encrypt(joined.deviceToken))
            .remove("lastSync")
            .remove("lastError")
            .remove("removed")
            .remove("deleted")
            .commit()
        db().syncWrite { startSync(joined.deviceId, joined.householdId) }
    }

    /// Finish a join that was held open while the user picked who they are:
    /// refuse if this phone already has books, wipe local data, connect, pull
    /// the shared log, point this device at the chosen person (creating one
    /// when none was picked), then start syncing.
    suspend fun finishJoin(link: InviteLink, joined: Joined, memberId: String?, newName: String?, newColor: String?) {
        // Holding the lock makes the check, wipe and pull one step, so two joins can never
        // interleave.
        lock.withLock {
            // Runs before wipe, so a phone that holds books throws IllegalStateException and keeps
            // its data untouched.
            check(db().dao().workCount() == 0) { "This phone already has books" }
            wipe()
            connect(link.server, joined)
            val editor = prefs.edit()
            val features = SyncClient(link.server).features()
            // commit() writes synchronously, so the features are stored before the snapshot is
            // pulled.
            editor.putFeatures(features).commit()
            val client = SyncClient(link.server, joined.deviceToken)
            val snapshot = client.snapshot(joined.householdId)
            db().applyRemote(snapshot.ops, snapshot.seq)
            val database = db()
            // When memberId is null, a new member is created from newName and newColor.
            val id = memberId ?: library.createMember(newName!!, newColor!!).id
            database.syncWrite { setDeviceMember(id, readers) }
            publish()
            schedule()
            requestSync()
        }
    }

    /// Is joining blocked right now? Returns the reason, or null when joining
    /// is allowed.
    suspend fun joinBlocked(): String? {
        // Checked before the book count, so a connected phone gets the leave message even when it
        // also has books.
        if (_status.value.connected) return "This phone is already in a shared library. Leave it first (Settings → Household)."
        if (db().dao().workCount() > 0) return "This phone already has books. Joining replaces its library with the shared one, so make a backup and use Start fresh first (Settings → Library), then open the invite again."
        return null
    }

    /// The user backed out of a claimed invite: revoke the device id the
    /// server issued for it. Failures are ignored.
    suspend fun abandon(link: InviteLink, joined: Joined) {
        runCatching {
            SyncClient(link.server, joined.deviceToken).revoke(joined.householdId, joined.deviceId)
        }
    }

    /**
     * Reads false when the key was never set.
     */
    private val readers: Boolean
        get() = prefs.getBoolean("readers", false)

    /** Links this device to a member, then asks for a sync. */
    suspend fun claim(memberId: String) {
        db().syncWrite { setDeviceMember(memberId, readers) }
        requestSync()
    }

    /** Creates an invite link for the current household. */
    suspend fun invite(memberId: String? = null): InviteLink {
        // The member is only passed on when readers are enabled.
        val reader = if (memberId != null && readers) memberId else null
        // household!! throws NullPointerException when no household is set, so no invite is sent.
        val invite = client().invite(household!!, reader)
        return InviteLink(server!!, normalizeCode(invite.code))
    }

    /** Devices in the household; the result is remembered and published. */
    suspend fun devices(): List<DeviceInfo> = guarded { client().devices(household!!) }.also {
        // This runs only when the guarded call returns a list. If the call throws, the stored
        // count and owner flag stay as they were.
        remember(it)
        publish()
    }

    /** The household's display name, null while it has none. */
    suspend fun householdName(): String? = guarded { client().info(household!!) }.name

    /** Gives the household a new name. */
    suspend fun renameHousehold(name: String) { guarded { client().rename(household!!, name) } }

    /** Stores the device count and whether this device is an owner. */
    private fun remember(rows: List<DeviceInfo>) {
        // An empty list stores zero devices and owner false. Owner is true only if the row marked
        // current is also an owner. apply() updates the in-memory values at once and writes to
        // disk in the background.
        prefs.edit()
            .putInt("devices", rows.size)
            .putBoolean("owner", rows.any { it.current && it.owner })
            .apply()
    }

    suspend fun mcpKeys(): List<McpKey> = guarded { client().mcpKeys(household!!) }

    suspend fun createMcpKey(key: NewMcpKey): McpKey = guarded { client().createMcpKey(household!!, key) }

    suspend fun revokeMcpKey(id: String) { guarded { client().revokeMcpKey(household!!, id) } }

    suspend fun approveWebLogin(code: String): WebLoginApproved =
        guarded { client().approveWebLogin(household!!, code) }

    suspend fun checkWebLogin(code: String): WebLoginRequest =
        guarded { client().checkWebLogin(household!!, code) }

    /** Hands the owner role to [deviceId]. */
    suspend fun transferOwner(deviceId: String, confirm: String) {
        guarded { client().setOwner(household!!, deviceId, confirm) }
        devices() // refresh the member list after the owner change
    }

    suspend fun revoke(deviceId: String) {
        guarded { client().revoke(household!!, deviceId) }
    }

    /** Deletes the household on the server, then forgets the local sync identity. */
    suspend fun deleteShared() {
        lock.withLock {
            // The local identity is forgotten only if the server delete returns normally. A throw
            // here leaves the identity in place.
            client().deleteHousehold(household!!)
            forget(false)
        }
    }

    /** Replaces the local library with the server snapshot. Refused while paused, and unless a
     * sync round succeeds without error and the cover transfer completes, so nothing is cleared
     * when the shared library can't be reached. */
    suspend fun clearAndResync() {
        // The conditions short-circuit in order, so covers are transferred only after a sync round
        // succeeded with no recorded error.
        check(!paused && syncOps() && _status.value.error == null && transferCovers()) {
            "Couldn't sync with the shared library; nothing was cleared"
        }
        lock.withLock {
            // The snapshot is fetched before the wipe, so if the fetch throws, the local library
            // is still intact.
            val snapshot = client().snapshot(household!!)
            wipe()
            db().restartFromSnapshot(snapshot, device!!, household!!)
        }
    }

    /** Revokes this device on the server, then forgets the local sync identity. */
    suspend fun leave() {
        lock.withLock {
            try {
                client().revoke(household!!, device!!)
            } catch (e: Throwable) {
                // A failed revoke doesn't stop the local identity from being forgotten.
                Log.w("SpineboundSync", "Leave: the server wasn't told", e)
            }
            forget(false)
        }
    }

    private suspend fun forget(removed: Boolean, deleted: Boolean = false) {
        // Stopping the watcher and the periodic work keeps anything from syncing the household
        // being forgotten.
        watcher?.cancel()
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        db().syncWrite { resetSync() }
        // Everything is cleared first so only the two flags survive, and commit writes them before
        // publish() reports the new state.
        prefs.edit().clear()
            .putBoolean("removed", removed).putBoolean("deleted", deleted).commit()
        publish()
    }

    /** Runs an API call, forgetting the household when the server answers 401 or
     * reports the household deleted. The error is rethrown either way. */
    private suspend fun <T> guarded(block: suspend () -> T): T = try {
        block()
    } catch (e: SyncHttpException) {
        // A 410 with "household_deleted" skips this and forgets once, below, with the deleted flag
        // set.
        if (e.status == 401) forget(removed = true)
        if (isDeleted(e)) forget(removed = true, deleted = true)
        throw e
    }

    private fun isDeleted(e: SyncHttpException): Boolean =
        e.status == 410 && e.code == "household_deleted"

    /** One sync run; covers are transferred only when the run didn't fail. */
    suspend fun sync(): Boolean {
        val ok = syncOps()
        // The return value and lastFailed can disagree: a 5xx, 429, 401 or update-required refusal
        // returns true but leaves lastFailed set, so covers are skipped on those runs too.
        if (!lastFailed) transferCovers()
        return ok
    }

    /**
     * The mutex keeps two sync runs from overlapping.
     */
    private suspend fun syncOps(): Boolean = lock.withLock {
        // Without a household there is nothing to sync, which counts as a successful run.
        val hid = household ?: return true
        if (paused) return true
        // elapsedRealtime keeps counting in deep sleep and is unaffected by wall-clock changes.
        lastAttempt = SystemClock.elapsedRealtime()
        publish(running = true)
        var ok = false
        return try {
            val autoResolved = guarded { retryWhileRestarting { refusedSync(this, hid) } }
            prefs.edit().putLong("lastSync", System.currentTimeMillis())
                .remove("lastError").remove("lastErrorDetail").remove("updateRequired").apply()
            // This runs after the removal above, so the note survives as the only lastError.
            if (autoResolved > 0) prefs.edit().putString(
                "lastError",
                "Only the owner of the shared library can merge or delete readers; " +
                        "that change stays on this phone."
            ).apply()
            ok = true
            true
        } catch (e: SyncHttpException) {
            // guarded() has already forgotten the household, so this reports true instead of an
            // error to retry.
            if (e.status == 401 || isDeleted(e)) true
            else if (e.updateRequired) {
                // We talked to the server and it refused: this build is below its minimum.
                Log.w("SpineboundSync", "Sync refused: this app version is below the server's minimum")
                prefs.edit()
                    .putBoolean("updateRequired", true)
                    .putString("lastError", describe(e))
                    .putString("lastErrorDetail", e.toString())
                    .apply()
                true
            } else {
                Log.w("SpineboundSync", "Sync refused", e)
                prefs.edit()
                    .putString("lastError", describe(e))
                    .putString("lastErrorDetail", e.toString())
                    .apply()
                // Only a server error (5xx) or a rate limit (429) reports true.
                e.status >= 500 || e.status == 429
            }
        } catch (e: IOException) {
            // If Android blocks the app's background network, only log it; otherwise record the error.
            if (networkBlocked()) Log.i("SpineboundSync", "Sync: Android blocks this app's network in the background; trying again later")
            else { Log.w("SpineboundSync", "Sync: no connection", e)
                prefs.edit().putString("lastError", describe(e)).putString("lastErrorDetail", e.toString()).apply() }
            false
        } catch (e: CancellationException) {
            // Cancellation is passed on rather than recorded as an error.
            throw e
        } catch (e: Exception) {
            Log.e("SpineboundSync", "Sync failed", e)
            prefs.edit()
                .putString("lastError", "Syncing failed on this phone; it tries again later.")
                .putString("lastErrorDetail", e.toString())
                .apply()
            false
        } finally {
            // Any run that didn't get through counts as failed, a cancelled one included.
            lastFailed = !ok
            publish()
        }
    }

    /** Whether the active network reports DetailedState.BLOCKED, as it does when Android
     * blocks the app's network in the background. */
    private fun networkBlocked(): Boolean {
        // No active network counts as not blocked.
        val info = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
            ?: return false
        return info.detailedState == NetworkInfo.DetailedState.BLOCKED
    }

    // One sync run: uploads the local outbox, then pulls remote changes, and takes a
    // snapshot when the server has compacted its history. Returns the number of
    // rejected ops.
    internal suspend fun syncOnce(
        client: SyncClient,
        database: SpineboundDatabase,
        household: String,
        report: (SyncProgress) -> Unit,
    ): Int {
        prefs.edit().putFeatures(client.features()).apply()
        // With readers on, the local member is set active for this device only when
        // the device has no claim yet.
        val me = database.dao().localMemberIdNow()
        if (readers && me != null && database.dao().deviceClaim(device!!) == null) {
            database.syncWrite { setDeviceMember(me, true) }
        }
        database.flushSync()

        // The outbox goes up in batches of 500, each acknowledged once the server
        // has confirmed it. The progress line is reported only when there is more
        // than one batch to count.
        val pending = database.outboxSize().toInt()
        var rejected = 0
        var sent = 0
        while (true) {
            val batch = database.outbox(500)
            if (batch.isEmpty()) break
            val ack = client.push(household, batch.map { it.second })
            rejected += ack.rejected.size
            // The loop ends only on an empty batch, so each batch must be acknowledged before the
            // next read; rejected ops are acknowledged too, and only counted.
            database.ackOutbox(batch.last().first)
            sent += batch.size
            // With 1,200 pending this reports 500, 1,000 and 1,200 of 1,200; the cap keeps the
            // count within the total if the outbox grows during the upload.
            if (pending > 500) report(SyncProgress("Uploading", sent.coerceAtMost(pending), pending))
        }

        // A page per round trip, each applied with its last sequence number.
        // Progress has no total here.
        var since = database.syncState("pulled")?.toLong() ?: 0L
        var received = 0
        while (true) {
            val page = try {
                client.pull(household, since)
            } catch (e: SyncHttpException) {
                // Any other pull failure propagates after the upload loop has finished, so the
                // uploaded batches stay acknowledged.
                if (e.status == 410 && e.code == "compacted") {
                    // The server has compacted history past our ticket: apply its
                    // snapshot and pull again from the snapshot's sequence.
                    val snapshot = client.snapshot(household)
                    database.applySnapshot(snapshot, since)
                    since = snapshot.seq
                    continue
                }
                throw e
            }
            database.applyRemote(page.ops, page.lastSeq)
            since = page.lastSeq
            received += page.ops.size
            // The final page's ops are counted and applied but produce no progress report.
            if (page.more) report(SyncProgress("Receiving", received, null))
            else break
        }
        remember(client.devices(household))
        return rejected
    }

    /** Syncs cover photos with the shared library; true when none are left pending. */
    private suspend fun transferCovers(): Boolean = coverLock.withLock {
        if (paused) return false
        val household = household ?: return false
        try {
            val client = client()
            val transfer = CoverTransfer(
                list = { coverList(client, household) },
                upload = { hash -> putCoverFile(client, household, this, hash) },
                download = { hash -> verifyCover(client, household, this, hash) },
                warn = { hash, e -> Log.w(TAG, "Cover $hash didn't sync", e) },
            )
            val (full, pending) = transfer.run(
                referenced = db().dao().coverHashes(),
                local = { covers.file(it).exists() },
            )
            // The shared storage is full: tell the user that new covers stay local.
            if (full) {
                prefs.edit {
                    putString(
                        "lastError",
                        "The shared library's storage is full; new cover photos stay on this phone.",
                    )
                }
                publish(_status.value.running, _status.value.progress)
            }
            pending == 0
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops instead of the catch
            // below treating it as a failed sync.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Covers didn't sync; the next sync tries again", e)
            // False keeps covers marked as pending.
            false
        }
    }

    companion object {
        private const val SERVER = "server"
        private const val HOUSEHOLD = "household"
        private const val DEVICE = "device"
        private const val TOKEN = "token"
        private const val LAST_SYNC = "lastSync"
        private const val LAST_ERROR = "lastError"
        private const val LAST_ERROR_DETAIL = "lastErrorDetail"
        private const val REMOVED = "removed"
        private const val DELETED = "deleted"
        private const val DEVICES = "devices"
        private const val OWNER = "owner"
        private const val READERS = "readers"
        private const val FORMATS = "formats"
        private const val UPDATE_REQUIRED = "updateRequired"

        // Whether this device created the household. Local-only.
        private const val KEY_OWNER = "owner"
        // How many devices were in the household last we heard.
        private const val KEY_DEVICES = "devices"

        // The one product's shared sync server. Join screens pair a typed code with it.
        internal const val DEFAULT_SYNC_SERVER = "https://sync.example"

        private const val PERIODIC = "sync-periodic"
        private const val TAG = "SpineboundSync"
    }
}
