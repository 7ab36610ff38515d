/*
 * Upgrades the schema from version 14 to 15 by adding a nullable sourceUrl column to both Copy and
 * WishItem, NULL on existing rows.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_14_15_Impl : Migration(14, 15) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `sourceUrl` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `WishItem` ADD COLUMN `sourceUrl` TEXT DEFAULT NULL")
  }
}
