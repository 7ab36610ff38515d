package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_20_21_Impl : Migration(20, 21) {
  override fun migrate(connection: SQLiteConnection) {
    // NOT NULL needs a default, so existing works start with seriesDismissed = 0.
    SQLite.execSQL(connection, "ALTER TABLE `Work` ADD COLUMN `seriesDismissed` INTEGER NOT NULL DEFAULT 0")
  }
}
