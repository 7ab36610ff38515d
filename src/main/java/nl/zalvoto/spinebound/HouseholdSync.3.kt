package nl.zalvoto.spinebound

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.zalvoto.spinebound.shared.Joined
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SpineboundDatabase
import nl.zalvoto.spinebound.shared.applyRemote
import nl.zalvoto.spinebound.shared.setDeviceMember

class HouseholdSync(
    private val db: () -> SpineboundDatabase,
    private val library: Library,
    private val wipe: suspend () -> Unit,
    private val prefs: SharedPreferences,
) {
    private val lock = Mutex()
    private val _status = MutableStateFlow(SyncStatus())

    private companion object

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
            applyRemote(db(), snapshot.ops, snapshot.seq)
            val database = db()
            // When memberId is null, a new member is created from newName and newColor.
            val id = memberId ?: library.createMember(newName, newColor).id
            setDeviceMember(database, id, readers)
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
}
