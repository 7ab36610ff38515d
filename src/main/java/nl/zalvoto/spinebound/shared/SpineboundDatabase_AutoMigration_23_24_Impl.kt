/*
 * Upgrades the schema from version 23 to 24 by adding a nullable publisher text column to
 * Collection, NULL on existing rows.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_23_24_Impl : Migration(23, 24) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Collection` ADD COLUMN `publisher` TEXT DEFAULT NULL")
  }
}
