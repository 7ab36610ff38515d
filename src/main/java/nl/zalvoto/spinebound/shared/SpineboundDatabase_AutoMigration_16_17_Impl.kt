package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection

internal class SpineboundDatabase_AutoMigration_16_17_Impl : Migration(16, 17) {
  private val callback: AutoMigrationSpec

  init {
    callback = CopyFormatFromWork()
  }

  override fun migrate(connection: SQLiteConnection) {
    // Copy.format is NOT NULL, so every existing copy starts as 'PAPERBACK'. CopyFormatFromWork
    // runs only after all four columns exist.
    SQLite.execSQL(connection, "ALTER TABLE `Copy` ADD COLUMN `format` TEXT NOT NULL DEFAULT 'PAPERBACK'")
    SQLite.execSQL(connection, "ALTER TABLE `Copy` ADD COLUMN `platform` TEXT DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `ReadingEvent` ADD COLUMN `format` TEXT DEFAULT NULL")
    SQLite.execSQL(connection, "ALTER TABLE `WishItem` ADD COLUMN `format` TEXT DEFAULT NULL")
    callback.onPostMigrate(connection)
  }
}
