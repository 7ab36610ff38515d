/*
 * Two Room schema migrations that work directly on a SQLiteConnection. The 1→2 step creates the
 * Series and WorkSeries tables, reads every Work row with a non-blank seriesName, and resolves
 * each through a single SeriesNormaliser. It then writes the series that the normaliser reports in
 * `changed`, writes the buffered work links, and only then drops the old columns. The reads must
 * come before the drops, and the series must be inserted before the links that point at them. The
 * 7→8 step adds an external-content FTS4 index over Work, four triggers that keep it in step with
 * Work, and a rebuild.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Moves the free-text `seriesName`/`seriesNumber` columns of `Work` into the `Series` and
 * `WorkSeries` tables, then drops the old columns.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        // If a parent series is deleted, the self-reference on parentSeriesId is set to NULL
        // rather than removing the child.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `Series` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                "`normalizedKey` TEXT NOT NULL, `hardcoverSeriesId` INTEGER, `parentSeriesId` TEXT, " +
                "`totalVolumes` INTEGER, PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`parentSeriesId`) REFERENCES `Series`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE SET NULL )",
        )
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Series_normalizedKey` ON `Series` (`normalizedKey`)")
        // SQLite treats NULLs as distinct in a unique index, so every backfilled series can be
        // inserted with a NULL hardcoverSeriesId without conflict.
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_Series_hardcoverSeriesId` ON `Series` (`hardcoverSeriesId`)",
        )
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_Series_parentSeriesId` ON `Series` (`parentSeriesId`)")
        // The composite key allows one link per work and series, and the cascades drop links when
        // either the work or the series is deleted.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `WorkSeries` (`workId` TEXT NOT NULL, `seriesId` TEXT NOT NULL, " +
                "`position` REAL, PRIMARY KEY(`workId`, `seriesId`), " +
                "FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , " +
                "FOREIGN KEY(`seriesId`) REFERENCES `Series`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
        )
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_WorkSeries_seriesId` ON `WorkSeries` (`seriesId`)")

        // one normaliser for the whole backfill, so every row resolves against the same series set
        val normaliser = SeriesNormaliser(emptyList(), emptyMap())
        val links = ArrayList<WorkSeries>()
        // A NULL seriesName also fails this comparison, so such rows are skipped. ORDER BY id
        // makes the resolution order repeatable. Columns are read by index: 0 is id, 1 is authors,
        // 2 is seriesName and 3 is seriesNumber.
        connection.prepare("SELECT id, authors, seriesName, seriesNumber FROM Work WHERE TRIM(seriesName) != '' ORDER BY id")
            .use { stmt ->
                while (stmt.step()) {
                    // The null check keeps a missing seriesNumber as null instead of reading it as
                    // 0.0.
                    val position = if (stmt.isNull(3)) null else stmt.getDouble(3)
                    // The returned series supplies the id stored in the link, whether it was
                    // matched or newly made.
                    val series = normaliser.resolve(
                        SeriesHint(stmt.getText(2), position),
                        Converters().toList(stmt.getText(1)),
                    )
                    links.add(WorkSeries(workId = stmt.getText(0), seriesId = series.id, position = position))
                }
            }

        // Only the name and key are known at this point, so the Hardcover id, parent and volume
        // count start as NULL.
        connection.prepare("INSERT INTO Series (id, name, normalizedKey, hardcoverSeriesId, parentSeriesId, totalVolumes) VALUES (?, ?, ?, NULL, NULL, NULL)")
            .use { stmt ->
                for (series in normaliser.changed) {
                    stmt.bindText(1, series.id)
                    stmt.bindText(2, series.name)
                    stmt.bindText(3, series.normalizedKey)
                    stmt.step()
                    // Resetting lets the same prepared statement run again with the next row's
                    // bindings.
                    stmt.reset()
                }
            }
        // Links are written after the series so that the seriesId foreign key already has its
        // target.
        connection.prepare("INSERT INTO WorkSeries (workId, seriesId, position) VALUES (?, ?, ?)")
            .use { stmt ->
                for (link in links) {
                    stmt.bindText(1, link.workId)
                    stmt.bindText(2, link.seriesId)
                    val position = link.position
                    if (position == null) stmt.bindNull(3) else stmt.bindDouble(3, position)
                    stmt.step()
                    stmt.reset()
                }
            }

        // The columns are dropped last because the SELECT above still reads them.
        connection.execSQL("ALTER TABLE Work DROP COLUMN seriesName")
        connection.execSQL("ALTER TABLE Work DROP COLUMN seriesNumber")
    }
}

/** Adds the `WorkFts` full-text index over `Work`, its content-sync triggers, and fills it. */
val MIGRATION_7_8 = object : Migration(7, 8) {
    override fun migrate(connection: SQLiteConnection) {
        // With content=`Work`, the FTS table keeps only the index and reads column values from
        // Work by rowid. unicode61 with remove_diacritics=2 folds accented letters when matching.
        connection.execSQL(
            "CREATE VIRTUAL TABLE IF NOT EXISTS `WorkFts` USING FTS4(`title` TEXT NOT NULL, " +
                "`authors` TEXT NOT NULL, `isbn13` TEXT, `isbn10` TEXT, " +
                "tokenize=unicode61 `remove_diacritics=2`, content=`Work`)",
        )
        // Old entries are removed before the change, while Work still holds the old values that an
        // external-content FTS4 delete needs.
        connection.execSQL(
            "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_BEFORE_UPDATE BEFORE UPDATE ON `Work` " +
                "BEGIN DELETE FROM `WorkFts` WHERE `docid`=OLD.`rowid`; END",
        )
        connection.execSQL(
            "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_BEFORE_DELETE BEFORE DELETE ON `Work` " +
                "BEGIN DELETE FROM `WorkFts` WHERE `docid`=OLD.`rowid`; END",
        )
        // The new entry is added after the change, keyed by the row's rowid as docid.
        connection.execSQL(
            "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_AFTER_UPDATE AFTER UPDATE ON `Work` " +
                "BEGIN INSERT INTO `WorkFts`(`docid`, `title`, `authors`, `isbn13`, `isbn10`) " +
                "VALUES (NEW.`rowid`, NEW.`title`, NEW.`authors`, NEW.`isbn13`, NEW.`isbn10`); END",
        )
        connection.execSQL(
            "CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_WorkFts_AFTER_INSERT AFTER INSERT ON `Work` " +
                "BEGIN INSERT INTO `WorkFts`(`docid`, `title`, `authors`, `isbn13`, `isbn10`) " +
                "VALUES (NEW.`rowid`, NEW.`title`, NEW.`authors`, NEW.`isbn13`, NEW.`isbn10`); END",
        )
        // fill the index from the rows already in Work
        connection.execSQL("INSERT INTO `WorkFts`(`WorkFts`) VALUES ('rebuild')")
    }
}
