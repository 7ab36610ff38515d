package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_11_12_Impl : Migration(11, 12) {
  /**
   * Existing Work rows get NULL for page count, format and edition check time.
   */
  override fun migrate(connection: SQLiteConnection) {
    SQLite.execSQL(connection, "ALTER TABLE `Work` ADD COLUMN `pageCount` INTEGER DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `Work` ADD COLUMN `format` TEXT DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `Work` ADD COLUMN `editionCheckedAt` INTEGER DEFAULT NULL")
  }
}
