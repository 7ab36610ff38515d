/*
 * Takes the schema from version 9 to 10 by adding description columns to Work and creating the
 * NoteEntry table with its indexes. After the schema changes are made, it passes the connection to
 * a NotesToLog spec so that it can run its own step.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassName", "UNCHECKED_CAST")
internal class SpineboundDatabase_AutoMigration_9_10_Impl : Migration {
  /**
   * The spec is built once in the constructor and used only at the end of migrate.
   */
  private val callback: AutoMigrationSpec

  public constructor() : super(9, 10) {
    callback = NotesToLog()
  }

  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `description` TEXT DEFAULT NULL")
    connection.execSQL("ALTER TABLE `Work` ADD COLUMN `descriptionCheckedAt` INTEGER DEFAULT NULL")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `NoteEntry` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `memberId` TEXT NOT NULL, `text` TEXT NOT NULL, `visibility` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    // Because the index leads with workId and then createdAt, a work's notes can be found and
    // ordered by creation time using the index alone.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_NoteEntry_workId_createdAt` ON `NoteEntry` (`workId`, `createdAt`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_NoteEntry_memberId` ON `NoteEntry` (`memberId`)")
    // This call comes last, so the new columns and the NoteEntry table already exist when the spec
    // runs.
    callback.onPostMigrate(connection)
  }
}
