/*
 * Brings the Room database from schema version 3 to 4 by adding a wish list: WishItem rows tied to
 * a Work, plus the WishItemMember join table linking each wish to members. WishItem is created
 * first because WishItemMember's foreign key refers to it.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "UNCHECKED_CAST")
internal class SpineboundDatabase_AutoMigration_3_4_Impl : Migration {
  public constructor() : super(3, 4)

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("CREATE TABLE IF NOT EXISTS `WishItem` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // The unique index allows at most one WishItem per work, so inserting a second wish for the
    // same work fails.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_WishItem_workId` ON `WishItem` (`workId`)")
    // Deleting a WishItem removes its member links by cascade, but deleting a Member that still
    // has links is refused while foreign keys are enforced.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `WishItemMember` (`wishItemId` TEXT NOT NULL, `memberId` TEXT NOT NULL, PRIMARY KEY(`wishItemId`, `memberId`), FOREIGN KEY(`wishItemId`) REFERENCES `WishItem`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WishItemMember_memberId` ON `WishItemMember` (`memberId`)")
  }
}
