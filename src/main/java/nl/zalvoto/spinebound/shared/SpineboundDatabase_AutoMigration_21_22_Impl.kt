/*
 * Upgrades the schema from version 21 to 22 by adding five nullable text columns to Copy and
 * creating the WorkMerge table.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_21_22_Impl : Migration(21, 22) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `isbn13` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `isbn10` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `publisher` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `coverUrl` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `coverHash` TEXT DEFAULT NULL")
    // Like MemberMerge, this has a composite key over loserId and winnerId, one row per pair, and
    // no foreign key to Work.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkMerge` (`loserId` TEXT NOT NULL, `winnerId` TEXT NOT NULL, PRIMARY KEY(`loserId`, `winnerId`))")
  }
}
