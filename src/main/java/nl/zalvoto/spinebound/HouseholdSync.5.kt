package nl.zalvoto.spinebound

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.restartFromSnapshot

class HouseholdSync internal constructor(
    internal val db: () -> SpineboundDatabase,
    /** Clears the local library before it is rebuilt from a server snapshot. */
    private val wipe: suspend () -> Unit,
) {

    private companion object

    /**
     * Volatile so a pause set on another thread is seen by the check in clearAndResync.
     */
    @Volatile
    private var paused = false

    private val lock = Mutex()
    internal val _status = MutableStateFlow(SyncStatus())

    /** Hands the owner role to [deviceId]. */
    suspend fun transferOwner(deviceId: String, confirm: String) {
        guarded { client().setOwner(getHousehold()!!, deviceId, confirm) }
        devices() // refresh the member list after the owner change
    }

    suspend fun revoke(deviceId: String) {
        guarded { client().revoke(getHousehold()!!, deviceId) }
    }

    /** Deletes the household on the server, then forgets the local sync identity. */
    suspend fun deleteShared() {
        lock.withLock {
            // The local identity is forgotten only if the server delete returns normally. A throw
            // here leaves the identity in place.
            client().deleteHousehold(getHousehold()!!)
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
            val snapshot = client().snapshot(getHousehold()!!)
            wipe()
            restartFromSnapshot(db(), snapshot, getDevice()!!, getHousehold()!!)
        }
    }

    /** Revokes this device on the server, then forgets the local sync identity. */
    suspend fun leave() {
        lock.withLock {
            try {
                client().revoke(getHousehold()!!, getDevice()!!)
            } catch (e: Throwable) {
                // A failed revoke doesn't stop the local identity from being forgotten.
                Log.w("SpineboundSync", "Leave: the server wasn't told", e)
            }
            forget(false)
        }
    }
}
