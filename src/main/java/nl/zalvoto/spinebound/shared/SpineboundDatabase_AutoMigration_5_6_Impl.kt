/*
 * Takes the schema from version 5 to 6 by adding four columns to Work. Each new column is nullable
 * and defaults to NULL, so existing rows stay valid without any backfill.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "UNCHECKED_CAST")
internal class SpineboundDatabase_AutoMigration_5_6_Impl : Migration {
  public constructor() : super(5, 6)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `coverHash` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `year` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `publisher` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `language` TEXT DEFAULT NULL")
  }
}
