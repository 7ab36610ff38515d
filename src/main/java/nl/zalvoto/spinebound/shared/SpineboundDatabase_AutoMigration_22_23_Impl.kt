package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_22_23_Impl : Migration(22, 23) {
  override fun migrate(connection: SQLiteConnection) {
    // A NOT NULL added column needs a default, so existing works start at 0.
    SQLite.execSQL(connection, "ALTER TABLE `Work` ADD COLUMN `needsDetails` INTEGER NOT NULL DEFAULT 0")
  }
}
