package nl.zalvoto.spinebound

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.zalvoto.spinebound.shared.JoinRequest
import nl.zalvoto.spinebound.shared.Joined
import nl.zalvoto.spinebound.shared.NewDevice
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.queueWholeLibrary
import nl.zalvoto.spinebound.shared.resetSync
import nl.zalvoto.spinebound.shared.setDeviceMember
import nl.zalvoto.spinebound.shared.startSync

/**
 * Household pairing plus history sync for this device. It talks to the paired server over the shared
 * [SyncClient] and merges changes into Room through the shared sync code. Runs off the main thread; a
 * periodic [SyncWorker] keeps it going when the app is closed.
 */
class HouseholdSync(
    private val context: Context,
    private val db: () -> SpineboundDatabase,
) {
    private val prefs = context.getSharedPreferences("spinebound-sync", Context.MODE_PRIVATE)
    private val secret = KeystoreSecret(context)

    // Serialises household changes against sync() so they can't overlap.
    private val lock = Mutex()

    /**
     * SupervisorJob keeps one failed sync from cancelling the watcher or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var watcher: Job? = null

    // True when the last sync ended in an error, so a foreground check can tell whether a retry is
    // due. Volatile: written by the sync coroutine, read on resume.
    @Volatile private var lastFailed = false

    // When the last sync round started (elapsed real time), so the foreground check rests between
    // rounds rather than hammering the server.
    @Volatile private var lastAttempt = 0L

    /**
     * Initialised after prefs, which load() reads; property initialisers run top to bottom, so
     * this must stay below prefs.
     */
    private val _status = MutableStateFlow(load())
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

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
        // lastAttempt starts at 0, so before any round the elapsed time is the time since boot.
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

    private fun load(): SyncStatus {
        val server = prefs.getString("server", null)
        return SyncStatus(
            paired = prefs.getString("household", null) != null &&
                prefs.getString("device", null) != null &&
                prefs.getString("token", null) != null,
            server = server,
            lastSync = prefs.getString("lastSync", null),
            error = prefs.getString("lastError", null),
            connected = Networked.reachable(server),
        )
    }

    /**
     * Publishes this device's current daily window (public shares, or all with [includePrivate]) to
     * the household so other members see it; no-op when unpaired. [progress] receives the snapshot
     * counts. Serialised on [lock] so it doesn't overlap a sync.
     */
    fun publish(includePrivate: Boolean = false, progress: SyncProgress? = null) {
        val server = prefs.getString("server", null) ?: return
        val household = prefs.getString("household", null) ?: return
        val device = prefs.getString("device", null) ?: return
        // The token is stored encrypted. Any missing value returns before launching, so an
        // unpaired device does nothing.
        val token = prefs.getString("token", null)?.let(secret::decrypt) ?: return
        scope.launch {
            lock.withLock {
                val client = SyncClient(server, token = token)
                publishDailySnapshot(db(), device, household, client, includePrivate, progress)
            }
        }
    }

    /**
     * Creates a new household with this device as its owner, queues the whole library for upload and
     * returns how many changes were queued.
     */
    suspend fun create(): Int = lock.withLock {
        val server = DEFAULT_SYNC_SERVER
        val client = SyncClient(server)
        val joined = client.createHousehold(deviceInfo())
        // Reached only after createHousehold succeeds, so a failed create leaves the previous sync
        // state and prefs untouched.
        resetSync(db())
        connect(server, joined)
        prefs.edit().putBoolean(KEY_OWNER, true).putInt(KEY_DEVICES, 1)
            .putFeatures(SyncClient(server).features()).commit()
        // Record this device's member locally before the library is queued.
        db().dao().localMemberIdNow()?.let { setDeviceMember(db(), it, readers) }
        val queued = queueWholeLibrary(db())
        // publish() launches its own coroutine and waits on lock, so it runs only after create()
        // releases it; calling it inline here would deadlock on the non-reentrant Mutex.
        publish()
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
        // runs. Clearing lastSync, lastError and removed keeps the previous household's state from
        // showing.
        prefs.edit()
            .putString("server", serverUrl)
            .putString("household", joined.householdId)
            .putString("device", joined.deviceId)
            .putString("token", secret.encrypt(joined.deviceToken))
            .remove("lastSync")
            .remove("lastError")
            .remove("removed")
            .commit()
        startSync(db(), joined.deviceId, joined.householdId)
    }

    companion object {
        // Whether this device created the household. Local-only.
        private const val KEY_OWNER = "owner"
        // How many devices were in the household last we heard.
        private const val KEY_DEVICES = "devices"

        // The one product's shared sync server.
        private const val DEFAULT_SYNC_SERVER = "https://sync.example"
    }
}
