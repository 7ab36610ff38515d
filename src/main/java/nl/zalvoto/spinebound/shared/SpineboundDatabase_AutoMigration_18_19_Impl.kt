/*
 * Upgrades the schema from version 18 to 19 by adding a nullable REAL shelfPos column to Copy,
 * NULL on existing rows.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_18_19_Impl : Migration(18, 19) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `shelfPos` REAL DEFAULT NULL")
  }
}
