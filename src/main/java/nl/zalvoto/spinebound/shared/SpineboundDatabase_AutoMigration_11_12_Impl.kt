/*
 * Upgrades the schema from version 11 to 12 by adding pageCount, format and editionCheckedAt to
 * Work. All three are nullable with a NULL default, so existing rows need no backfill.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_11_12_Impl : Migration(11, 12) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `pageCount` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `format` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `editionCheckedAt` INTEGER DEFAULT NULL")
  }
}
