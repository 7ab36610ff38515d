/*
 * Upgrades the schema from version 13 to 14 by creating the Activity table with indexes on at,
 * workId and memberId.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_13_14_Impl : Migration(13, 14) {
  override fun migrate(connection: SQLiteConnection) {
    // Deleting a Work cascades to its Activity rows. Deleting a Member only sets memberId to NULL,
    // so the activity itself survives.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `Activity` (`id` TEXT NOT NULL, `at` INTEGER NOT NULL, `kind` TEXT NOT NULL, `memberId` TEXT, `workId` TEXT, `detail` TEXT, `source` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Activity_at` ON `Activity` (`at`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Activity_workId` ON `Activity` (`workId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Activity_memberId` ON `Activity` (`memberId`)")
  }
}
