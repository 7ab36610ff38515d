/*
 * Upgrades the schema from version 15 to 16 by creating DeviceClaim, indexed on memberId, and
 * MemberMerge.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_15_16_Impl : Migration(15, 16) {
  override fun migrate(connection: SQLiteConnection) {
    // deviceId alone is the key, so each device maps to one member. NO ACTION blocks deleting a
    // Member still referenced here.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `DeviceClaim` (`deviceId` TEXT NOT NULL, `memberId` TEXT NOT NULL, PRIMARY KEY(`deviceId`), FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_DeviceClaim_memberId` ON `DeviceClaim` (`memberId`)")
    // The composite key allows one row per loser and winner pair, with no foreign key to Member.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `MemberMerge` (`loserId` TEXT NOT NULL, `winnerId` TEXT NOT NULL, PRIMARY KEY(`loserId`, `winnerId`))")
  }
}
