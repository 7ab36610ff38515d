/*
 * Takes the schema from version 8 to 9. It adds flags and a check timestamp to Work, creates
 * label, genre and tag tables keyed by work, and creates ordered collections. Every new table that
 * references Work deletes its rows by cascade when the work is deleted.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "UNCHECKED_CAST")
internal class SpineboundDatabase_AutoMigration_8_9_Impl : Migration {
  public constructor() : super(8, 9)

  public override fun migrate(connection: SQLiteConnection) {
    // These NOT NULL flags need a default so that existing rows get 0 when the column is added.
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `genresByUser` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `tagsByUser` INTEGER NOT NULL DEFAULT 0")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `labelsCheckedAt` INTEGER DEFAULT NULL")
    // The three-column key lets different sources attach the same label to one work, but a source
    // cannot attach it twice.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkLabel` (`workId` TEXT NOT NULL, `source` TEXT NOT NULL, `label` TEXT NOT NULL, `weight` INTEGER NOT NULL, PRIMARY KEY(`workId`, `source`, `label`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // The key is (workId, genre) without source, so a work holds each genre only once, whichever
    // source supplied it.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkGenre` (`workId` TEXT NOT NULL, `genre` TEXT NOT NULL, `source` TEXT NOT NULL, `rank` INTEGER NOT NULL, `rawLabel` TEXT, PRIMARY KEY(`workId`, `genre`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkGenre_genre` ON `WorkGenre` (`genre`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `Tag` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `key` TEXT NOT NULL, PRIMARY KEY(`id`))")
    // The unique key index means two tags with the same key cannot both exist, even if their names
    // differ.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Tag_key` ON `Tag` (`key`)")
    // A WorkTag link is removed when either its work or its tag is deleted.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `WorkTag` (`workId` TEXT NOT NULL, `tagId` TEXT NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`workId`, `tagId`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`tagId`) REFERENCES `Tag`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkTag_tagId` ON `WorkTag` (`tagId`)")
    // As with Shelf, the NOCASE collation on name makes the unique index reject names that differ
    // only in case.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `Collection` (`id` TEXT NOT NULL, `name` TEXT NOT NULL COLLATE NOCASE, `position` INTEGER NOT NULL, PRIMARY KEY(`id`))")
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Collection_name` ON `Collection` (`name`)")
    // The composite primary key lets a work appear at most once in each collection.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `CollectionItem` (`collectionId` TEXT NOT NULL, `workId` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`collectionId`, `workId`), FOREIGN KEY(`collectionId`) REFERENCES `Collection`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_CollectionItem_workId` ON `CollectionItem` (`workId`)")
  }
}
