/*
 * Upgrades the schema from version 17 to 18 by creating BoxSet and giving Copy a boxSetId column
 * that references it. SQLite cannot add a foreign key to an existing table, so Copy is rebuilt
 * instead. The steps are: create _new_Copy with the full column set, copy the rows across, drop
 * the old table, and rename the new one into place. The three indexes are then recreated on the
 * renamed table, and the foreign keys are checked last, once the data is final.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.room.util.foreignKeyCheck
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_17_18_Impl : Migration(17, 18) {
  override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `BoxSet` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `isbn` TEXT, `coverUrl` TEXT, `coverHash` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_Copy` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `status` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `purchasedFrom` TEXT, `purchasePriceCents` INTEGER, `purchaseCurrency` TEXT, `purchasedAt` INTEGER, `notes` TEXT, `shelfId` TEXT, `removedReason` TEXT, `removedNote` TEXT, `removedAt` INTEGER, `sourceUrl` TEXT, `format` TEXT NOT NULL DEFAULT 'PAPERBACK', `platform` TEXT, `boxSetId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`shelfId`) REFERENCES `Shelf`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`boxSetId`) REFERENCES `BoxSet`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
    // boxSetId is left out of both column lists, so every migrated copy gets NULL there.
    connection.execSQL("INSERT INTO `_new_Copy` (`id`,`workId`,`status`,`addedAt`,`purchasedFrom`,`purchasePriceCents`,`purchaseCurrency`,`purchasedAt`,`notes`,`shelfId`,`removedReason`,`removedNote`,`removedAt`,`sourceUrl`,`format`,`platform`) SELECT `id`,`workId`,`status`,`addedAt`,`purchasedFrom`,`purchasePriceCents`,`purchaseCurrency`,`purchasedAt`,`notes`,`shelfId`,`removedReason`,`removedNote`,`removedAt`,`sourceUrl`,`format`,`platform` FROM `Copy`")
    // Dropping the old table also drops its indexes, which is why the CREATE INDEX statements
    // follow the rename.
    connection.execSQL("DROP TABLE `Copy`")
    connection.execSQL("ALTER TABLE `_new_Copy` RENAME TO `Copy`")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_workId` ON `Copy` (`workId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_shelfId` ON `Copy` (`shelfId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_boxSetId` ON `Copy` (`boxSetId`)")
    // This checks the rebuilt Copy rows against their foreign keys and fails the migration if any
    // reference is broken.
    foreignKeyCheck(connection, "Copy")
  }
}
