package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_18_19_Impl : Migration(18, 19) {
  override fun migrate(connection: SQLiteConnection) {
    // REAL column, and existing copies start with a NULL shelfPos.
    SQLite.execSQL(connection, "ALTER TABLE `Copy` ADD COLUMN `shelfPos` REAL DEFAULT NULL")
  }
}
