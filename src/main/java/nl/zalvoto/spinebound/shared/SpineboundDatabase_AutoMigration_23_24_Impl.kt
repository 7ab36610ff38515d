package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_23_24_Impl : Migration(23, 24) {
  override fun migrate(connection: SQLiteConnection) {
    // Existing Collection rows get a NULL publisher.
    SQLite.execSQL(connection, "ALTER TABLE `Collection` ADD COLUMN `publisher` TEXT DEFAULT NULL")
  }
}
