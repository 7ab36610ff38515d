/*
 * Upgrades the schema from version 16 to 17 by adding format to Copy, ReadingEvent and WishItem,
 * plus platform to Copy. It then runs the CopyFormatFromWork spec's post-migrate step on the same
 * connection.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_16_17_Impl : Migration(16, 17) {
  private val callback: AutoMigrationSpec

  init {
    callback = CopyFormatFromWork()
  }

  override fun migrate(connection: SQLiteConnection) {
    // A NOT NULL column added by ALTER needs a non-null default, so every existing copy starts as
    // 'PAPERBACK' before the spec runs.
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `format` TEXT NOT NULL DEFAULT 'PAPERBACK'")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `platform` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `ReadingEvent` ADD COLUMN `format` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `WishItem` ADD COLUMN `format` TEXT DEFAULT NULL")
    callback.onPostMigrate(connection)
  }
}
