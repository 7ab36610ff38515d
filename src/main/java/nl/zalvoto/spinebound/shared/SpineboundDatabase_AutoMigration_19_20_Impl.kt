/*
 * Upgrades the schema from version 19 to 20 by adding a nullable originalTitle text column to
 * Work, NULL on existing rows.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_19_20_Impl : Migration(19, 20) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `originalTitle` TEXT DEFAULT NULL")
  }
}
