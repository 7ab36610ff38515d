package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_19_20_Impl : Migration(19, 20) {
  override fun migrate(connection: SQLiteConnection) {
    // Nullable, so existing Work rows get NULL for originalTitle.
    SQLite.execSQL(connection, "ALTER TABLE `Work` ADD COLUMN `originalTitle` TEXT DEFAULT NULL")
  }
}
