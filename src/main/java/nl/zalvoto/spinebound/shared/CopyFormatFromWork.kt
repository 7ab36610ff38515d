/*
 * Room auto-migration hook that, once the schema change is applied, marks every copy of a
 * hardcover work as hardcover.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** Carries hardcover `Work.format` over to `Copy.format`. */
class CopyFormatFromWork : AutoMigrationSpec {
    override fun onPostMigrate(connection: SQLiteConnection) {
        // Copies of non-hardcover works keep whatever format the migration gave them.
        connection.execSQL(
            "UPDATE Copy SET format = 'HARDCOVER' WHERE workId IN (SELECT id FROM Work WHERE format = 'HARDCOVER')",
        )
    }
}
