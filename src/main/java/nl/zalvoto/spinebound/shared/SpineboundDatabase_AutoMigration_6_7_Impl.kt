package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

internal class SpineboundDatabase_AutoMigration_6_7_Impl : Migration(6, 7) {
  override fun migrate(connection: SQLiteConnection) {
    // Loans arrive: each belongs to one copy and goes with it. The index serves "the open loan of
    // this copy", a copyId with a NULL returnedOn.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `Loan` (`id` TEXT NOT NULL, `copyId` TEXT NOT NULL, `direction` TEXT NOT NULL, `person` TEXT NOT NULL, `lentOn` INTEGER NOT NULL, `dueOn` INTEGER, `returnedOn` INTEGER, `note` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`copyId`) REFERENCES `Copy`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Loan_copyId_returnedOn` ON `Loan` (`copyId`, `returnedOn`)")
  }
}
