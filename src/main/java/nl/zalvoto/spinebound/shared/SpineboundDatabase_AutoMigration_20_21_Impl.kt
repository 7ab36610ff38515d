/*
 * Upgrades the schema from version 20 to 21 by adding seriesDismissed to Work as a NOT NULL
 * integer, which every existing row sets to 0.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_20_21_Impl : Migration(20, 21) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `seriesDismissed` INTEGER NOT NULL DEFAULT 0")
  }
}
