package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

/**
 * Clears the sync state except the member identity, and empties the dirty, clock, outbox and alias
 * tables.
 */
internal suspend fun TransactionScope<Unit>.resetSync() {
    run {
        // Keeps only the 'member' row; device, household and capture keys are deleted too.
        exec("DELETE FROM SyncState WHERE k <> 'member'")
        for (table in listOf("SyncDirty", "SyncClock", "SyncOutbox", "SyncAlias")) {
            exec("DELETE FROM $table")
        }
    }
}
