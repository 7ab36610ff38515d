/*
 * Upgrades the schema from version 10 to 11 by adding three nullable removal columns to Copy. It
 * then passes the same connection to an ArchiveBackfill spec for its post-migrate step.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_10_11_Impl : Migration(10, 11) {
  private val callback: AutoMigrationSpec

  init {
    callback = ArchiveBackfill()
  }

  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `removedReason` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `removedNote` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `removedAt` INTEGER DEFAULT NULL")
    // This runs after the ALTERs, so the spec's step sees the new columns, which hold NULL on
    // every existing row.
    callback.onPostMigrate(connection)
  }
}
