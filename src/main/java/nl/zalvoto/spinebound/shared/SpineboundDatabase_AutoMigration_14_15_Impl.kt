package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_14_15_Impl : Migration(14, 15) {
  override fun migrate(connection: SQLiteConnection) {
    // Both tables gain the same nullable sourceUrl, and existing rows read NULL.
    SQLite.execSQL(connection, "ALTER TABLE `Copy` ADD COLUMN `sourceUrl` TEXT DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `WishItem` ADD COLUMN `sourceUrl` TEXT DEFAULT NULL")
  }
}
