package nl.zalvoto.spinebound

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.util.Log
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.resetSync

class HouseholdSync(private val context: Context) {

    private val prefs = context.getSharedPreferences("household-sync", Context.MODE_PRIVATE)

    private val db: () -> SpineboundDatabase = { DatabaseFactory(context).create() }

    private val lock = Mutex()

    private suspend fun forget(removed: Boolean, deleted: Boolean = false) {
        // Stopping the watcher and the periodic work keeps anything from syncing the household
        // being forgotten.
        watcher?.cancel()
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
        resetSync(db())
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

    private var watcher: Job? = null
    /** Set when a sync run doesn't get through; cleared when one succeeds. */
    @Volatile private var lastFailed = false
    @Volatile private var paused = false
    @Volatile private var lastAttempt = 0L

    /**
     * The mutex keeps two sync runs from overlapping.
     */
    private suspend fun syncOps(): Boolean = lock.withLock {
        // Without a household there is nothing to sync, which counts as a successful run.
        val hid = getHousehold() ?: return true
        if (paused) return true
        // elapsedRealtime keeps counting in deep sleep and is unaffected by wall-clock changes.
        lastAttempt = SystemClock.elapsedRealtime()
        publish(running = true)
        var ok = false
        return try {
            val autoResolved = guarded { retryWhileRestarting { syncHousehold(hid) } }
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

    private companion object {
        private const val PERIODIC = "sync-periodic"
    }
}
