package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Gives copies that are already REMOVED a removal reason of
 * [RemovedReason.OTHER] and a removal date after the migration.
 */
class ArchiveBackfill : AutoMigrationSpec {
    /**
     * Runs after the auto-migration, so the UPDATE sees the migrated schema. Every REMOVED row is
     * overwritten, whatever reason it held before.
     */
    override fun onPostMigrate(connection: SQLiteConnection) {
        // The removal date falls back to the date the copy was added.
        connection.execSQL(
            "UPDATE Copy SET removedReason = 'OTHER', removedAt = addedAt " +
                "WHERE status = 'REMOVED'",
        )
    }
}
