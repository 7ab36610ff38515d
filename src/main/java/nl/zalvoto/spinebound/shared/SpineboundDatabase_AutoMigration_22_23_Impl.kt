/*
 * Upgrades the schema from version 22 to 23 by adding needsDetails to Work as a NOT NULL integer,
 * which every existing row sets to 0.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_22_23_Impl : Migration(22, 23) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `needsDetails` INTEGER NOT NULL DEFAULT 0")
  }
}
