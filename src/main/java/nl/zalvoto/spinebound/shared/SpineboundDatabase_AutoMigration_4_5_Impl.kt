/*
 * Takes the schema from version 4 to 5 by adding shelves and giving each Copy an optional shelfId.
 * SQLite cannot add a foreign-key column with ALTER TABLE, so Copy is rebuilt: a new table is
 * created, the rows are copied in, the old table is dropped and the new one takes its name.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.room.util.foreignKeyCheck
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "UNCHECKED_CAST")
internal class SpineboundDatabase_AutoMigration_4_5_Impl : Migration {
  public constructor() : super(4, 5)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `Shelf` (`id` TEXT NOT NULL, `name` TEXT NOT NULL COLLATE NOCASE, `position` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    // Because name uses NOCASE collation, this unique index treats names that differ only in case
    // as duplicates.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Shelf_name` ON `Shelf` (`name`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `_new_Copy` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `status` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, `purchasedFrom` TEXT, `purchasePriceCents` INTEGER, `purchaseCurrency` TEXT, `purchasedAt` INTEGER, `notes` TEXT, `shelfId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`shelfId`) REFERENCES `Shelf`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
    // shelfId is left out of the column list, so every existing copy starts with a NULL shelf.
    connection.execSQL("INSERT INTO `_new_Copy` (`id`,`workId`,`status`,`addedAt`,`purchasedFrom`,`purchasePriceCents`,`purchaseCurrency`,`purchasedAt`,`notes`) SELECT `id`,`workId`,`status`,`addedAt`,`purchasedFrom`,`purchasePriceCents`,`purchaseCurrency`,`purchasedAt`,`notes` FROM `Copy`")
    connection.execSQL("DROP TABLE `Copy`")
    connection.execSQL("ALTER TABLE `_new_Copy` RENAME TO `Copy`")
    // Dropping the old Copy removed its indexes, so both indexes are created again on the renamed
    // table.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_workId` ON `Copy` (`workId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Copy_shelfId` ON `Copy` (`shelfId`)")
    // This checks that the copied rows still satisfy Copy's foreign keys and fails the migration
    // if any do not.
    foreignKeyCheck(connection, "Copy")
  }
}
