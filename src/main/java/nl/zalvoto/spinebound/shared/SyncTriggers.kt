package nl.zalvoto.spinebound.shared

import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * On every open, installs the edit-log capture triggers inside a single
 * `BEGIN IMMEDIATE` transaction, so a racing writer blocks instead of interleaving.
 * A failure rolls back and re-throws so the open fails rather than continuing with
 * half-installed capture.
 */
object SyncTriggers : RoomDatabase.Callback() {
    override fun onOpen(connection: SQLiteConnection) {
        // IMMEDIATE takes the write lock at BEGIN; a plain deferred BEGIN would wait for the first
        // write.
        connection.execSQL("BEGIN IMMEDIATE")
        try {
            installSyncTriggers(connection)
            // Inside the try, so a failing COMMIT also rolls back.
            connection.execSQL("COMMIT")
        } catch (e: Throwable) {
            connection.execSQL("ROLLBACK")
            throw e
        }
    }
}
