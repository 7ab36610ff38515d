/*
 * Upgrades the schema from version 2 to 3 in two parts. First it adds five nullable purchase and
 * notes columns to Copy, all NULL on existing rows. Then it creates the three import tables.
 * ImportRow and ImportTag both point at ImportRun through runId, so one run owns its rows and its
 * tags.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `purchasedFrom` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `purchasePriceCents` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `purchaseCurrency` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `purchasedAt` INTEGER DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Copy` ADD COLUMN `notes` TEXT DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `ImportRun` (`id` TEXT NOT NULL, `fileName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `message` TEXT, `readFlagChoice` TEXT NOT NULL, `readFlagMemberId` TEXT, PRIMARY KEY(`id`))")
    // ON DELETE CASCADE removes a run's rows when the ImportRun is deleted. importKey, not runId,
    // is the primary key, so each key is unique across all runs.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `ImportRow` (`importKey` TEXT NOT NULL, `runId` TEXT NOT NULL, `position` INTEGER NOT NULL, `raw` TEXT NOT NULL, `status` TEXT NOT NULL, `confidence` TEXT, `match` TEXT, `attempts` INTEGER NOT NULL, `ownerIds` TEXT, `copyId` TEXT, PRIMARY KEY(`importKey`), FOREIGN KEY(`runId`) REFERENCES `ImportRun`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // Because runId comes first in this index, it serves lookups by run alone as well as by run
    // and status together.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ImportRow_runId_status` ON `ImportRow` (`runId`, `status`)")
    // The key is runId plus tag, so each tag appears once per run, and its rows cascade with the
    // run just like ImportRow.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `ImportTag` (`runId` TEXT NOT NULL, `tag` TEXT NOT NULL, `meaning` TEXT NOT NULL, `memberId` TEXT, `status` TEXT, PRIMARY KEY(`runId`, `tag`), FOREIGN KEY(`runId`) REFERENCES `ImportRun`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
  }
}
