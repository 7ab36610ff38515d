package nl.zalvoto.spinebound

import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.zalvoto.spinebound.shared.SpineboundDatabase

class HouseholdSync(
    private val db: () -> SpineboundDatabase,
    private val covers: CoverStore,
    private val prefs: SharedPreferences,
) {

    @Volatile
    private var paused = false

    private val lock = Mutex()
    /**
     * Lets only one cover transfer run at a time, so two runs never read or write the same cover
     * file at once.
     */
    private val coverLock = Mutex()
    private val _status = MutableStateFlow(SyncStatus())

    /** Syncs cover photos with the shared library; true when none are left pending. */
    private suspend fun transferCovers(): Boolean = coverLock.withLock {
        if (paused) return false
        val household = getHousehold() ?: return false
        try {
            val client = client()
            val transfer = CoverTransfer(
                source = { client.listCovers(household) },
                upload = { hash -> client.uploadCover(household, hash, covers.file(hash).readBytes()) },
                download = { hash -> covers.file(hash).writeBytes(client.downloadCover(household, hash)) },
                onFailure = { hash, e -> Log.w(TAG, "Cover $hash didn't sync", e) },
            )
            val (full, pending) = transfer.run(
                localHashes = db().dao().coverHashes(),
                isLocal = { covers.file(it).exists() },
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

    private companion object {
        private const val TAG = "SpineboundSync"
    }
}
