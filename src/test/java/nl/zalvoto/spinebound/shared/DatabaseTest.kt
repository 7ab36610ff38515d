package nl.zalvoto.spinebound.shared

import android.app.Application
import androidx.room.Room
import androidx.room.useReaderConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonPrimitive
import nl.zalvoto.spinebound.Backup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The database as the app opens it: `spinebound.db` in the app's databases folder, built by
 * [buildSpinebound] on the bundled SQLite driver.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The folder is created up front because the migration test writes the file with the raw
     * driver before Room has ever opened it.
     */
    private val file = context.getDatabasePath(Backup.DB_NAME).also { it.parentFile!!.mkdirs() }
    /**
     * Stays null until a test calls open(), and close() then skips closing.
     */
    private var opened: SpineboundDatabase? = null

    private fun open(): SpineboundDatabase =
        Room.databaseBuilder<SpineboundDatabase>(context, Backup.DB_NAME, SpineboundDatabaseConstructor::initialize)
            .buildSpinebound().also { opened = it }

    @After
    fun close() {
        opened?.close()
        // Removing the file makes each test start without a database, which the migration test
        // needs so that its version 1 tables are the only ones in the file.
        context.deleteDatabase(Backup.DB_NAME)
    }

    /** Runs [block] on the database file itself, outside Room. */
    private fun raw(block: SQLiteConnection.() -> Unit) = BundledSQLiteDriver().open(file.path).use(block)

    private fun <T> SpineboundDatabase.query(sql: String, read: (SQLiteStatement) -> T): List<T> = runBlocking {
        // Steps the statement until it reports no more rows, mapping each row with read.
        useReaderConnection { c -> c.usePrepared(sql) { s -> buildList { while (s.step()) add(read(s)) } } }
    }

    @Test
    fun freshDatabaseIsVersion24AndServesWrittenRows() = runBlocking {
        val dao = open().dao()
        val work = Work(title = "Leviathan Wakes", authors = listOf("James S. A. Corey"), isbn13 = "9780316129084")
        val copy = Copy(workId = work.id, addedAt = 1_700_000_000_000)
        dao.insert(work)
        dao.insert(copy)

        // A new file is stamped with the current version, 24, without running any migration.
        assertEquals(listOf(24L), opened!!.query("PRAGMA user_version") { it.getLong(0) })
        // The shelf item pairs the copy with its work, and single shows that this copy is the only
        // one on the shelf.
        val item = dao.shelf().first().single()
        assertEquals(copy, item.copy)
        assertEquals(work, item.work)
        assertEquals(work, dao.workView(work.id).first()!!.work)
        assertEquals(copy, dao.copy(copy.id))
    }

    /**
     * Version 1, the oldest schema: Work still held seriesName/seriesNumber, Copy had four
     * columns. Upgrading to 24 keeps every row and moves the series into Series/WorkSeries.
     */
    @Test
    fun version1DatabaseMigratesTo24KeepingRows() = runBlocking {
        raw {
            execSQL("CREATE TABLE `Work` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `authors` TEXT NOT NULL, `isbn10` TEXT, `isbn13` TEXT, `openLibraryId` TEXT, `googleBooksId` TEXT, `coverUrl` TEXT, `seriesName` TEXT, `seriesNumber` REAL, PRIMARY KEY(`id`))")
            execSQL("CREATE UNIQUE INDEX `index_Work_isbn13` ON `Work` (`isbn13`)")
            execSQL("CREATE TABLE `Copy` (`id` TEXT NOT NULL, `workId` TEXT NOT NULL, `status` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
            execSQL("CREATE INDEX `index_Copy_workId` ON `Copy` (`workId`)")
            execSQL("CREATE TABLE `Member` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `CopyOwner` (`copyId` TEXT NOT NULL, `memberId` TEXT NOT NULL, PRIMARY KEY(`copyId`, `memberId`), FOREIGN KEY(`copyId`) REFERENCES `Copy`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
            execSQL("CREATE INDEX `index_CopyOwner_memberId` ON `CopyOwner` (`memberId`)")
            execSQL("CREATE TABLE `ReadingEvent` (`id` TEXT NOT NULL, `memberId` TEXT NOT NULL, `workId` TEXT NOT NULL, `status` TEXT NOT NULL, `startedAt` INTEGER, `endedAt` INTEGER, `ratingQuarters` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`memberId`) REFERENCES `Member`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`workId`) REFERENCES `Work`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )")
            execSQL("CREATE INDEX `index_ReadingEvent_memberId_workId` ON `ReadingEvent` (`memberId`, `workId`)")
            execSQL("CREATE INDEX `index_ReadingEvent_workId` ON `ReadingEvent` (`workId`)")
            execSQL("INSERT INTO Work (id, title, authors, isbn13, seriesName, seriesNumber) VALUES ('w1', 'Dune', 'Frank Herbert', '9780441013593', 'Dune', 1), ('w2', 'Dune Messiah', 'Frank Herbert', NULL, ' Dune ', 2), ('w3', 'Solaris', 'Stanisław Lem', NULL, '', NULL)")
            execSQL("INSERT INTO Copy VALUES ('c1', 'w1', 'OWNED', 100), ('c2', 'w3', 'REMOVED', 200)")
            execSQL("INSERT INTO Member VALUES ('m1', 'Ann', '#ff0000')")
            execSQL("INSERT INTO CopyOwner VALUES ('c1', 'm1')")
            execSQL("INSERT INTO ReadingEvent VALUES ('r1', 'm1', 'w1', 'READ', 10, 20, 16)")
            // Set last, so Room finds version 1 and runs every migration step from 1 up to 24 on
            // these rows.
            execSQL("PRAGMA user_version = 1")
        }
        val db = open()
        val dao = db.dao()

        assertEquals(listOf(24L), db.query("PRAGMA user_version") { it.getLong(0) })
        // authors was a plain text column in version 1 and now reads back as a one-element list.
        assertEquals(listOf("Frank Herbert"), dao.work("w1")!!.authors)
        // c1 keeps its owner; c2 is REMOVED and so not on the shelf, which is why single holds.
        assertEquals(listOf("m1"), dao.shelf().first().single().owners.map { it.id })
        assertEquals(16, dao.readingEvent("r1")!!.ratingQuarters)
        // REMOVED copies got a removal reason and date on the way (10→11).
        val removed = dao.copy("c2")!!
        // The removal date equals the copy's addedAt of 200, and the reason is OTHER.
        assertEquals(RemovalReason.OTHER to 200L, removed.removedReason to removed.removedAt)
        // Both Dune books share one series, at their old numbers; the blank name made none.
        val series = dao.allSeries().single()
        // ' Dune ', with its spaces, joined the same series as 'Dune', so names were matched after
        // trimming.
        assertEquals("Dune", series.name)
        assertEquals(listOf("w1" to 1.0, "w2" to 2.0), dao.seriesEntries(series.id).map { it.workId to it.position }.sortedBy { it.first })
        // Solaris had an empty seriesName and a NULL number, so it ended up in no series.
        assertEquals(0, dao.seriesCount("w3"))
        // The search index was filled from the old rows (7→8).
        assertEquals(listOf("w3"), db.query("SELECT Work.id FROM WorkFts JOIN Work ON Work.rowid = WorkFts.docid WHERE WorkFts MATCH 'solaris'") { it.getText(0) })
    }

    @Test
    fun captureTriggersRecordWritesOnlyWhileCaptureIsOn() = runBlocking {
        val db = open()
        val library = Library(db)
        library.createMember("Before", "#000000")
        // Capture is off until the state says otherwise, so this write leaves the outbox empty.
        assertEquals(0L, db.outboxSize())

        // Capture and the device id are both set through syncWrite before the next write.
        db.syncWrite {
            setState("capture", "1")
            setState("device", "dev-1")
        }
        val ann = library.createMember("Ann", "#ff0000")
        // One write gives one op; outbox pairs each op with another value, and only the op is
        // checked here.
        val op = db.outbox(10).single().second
        // The key is the primary key written as a JSON array, with one element here.
        assertEquals("Member" to "[\"${ann.id}\"]", op.table to op.key)
        assertEquals(OpKind.UPSERT, op.kind)
        assertEquals("dev-1", op.device)
        // Every column of the member is recorded as a JSON string field.
        assertEquals(mapOf("id" to ann.id, "name" to "Ann", "color" to "#ff0000").mapValues { JsonPrimitive(it.value) }, op.fields)
        assertEquals(emptyList<String>(), db.query("SELECT tbl FROM SyncDirty") { it.getText(0) })
    }

    /** A snapshot after the server compacted its history drops the synced rows it lacks, but not those still to be sent. */
    @Test
    fun aSnapshotKeepsRowsThatWaitInTheOutbox() = runBlocking {
        val db = open()
        db.syncWrite {
            setState("capture", "1")
            setState("device", "dev-1")
        }
        val library = Library(db)
        library.createMember("Ann", "#ff0000")

        // The empty snapshot at seq 9, taken after since 1, lacks the member entirely, so only her
        // unsent outbox entry keeps her row.
        db.applySnapshot(Snapshot(seq = 9, ops = emptyList()), since = 1)
        assertEquals(listOf("Ann"), library.members.first().map { it.name })
    }

    /** The shelf shows owned and lent copies only, and a watching screen sees a new copy arrive. */
    @Test
    fun shelfShowsOwnedAndLentCopiesAsTheyAreWritten() = runBlocking {
        val dao = open().dao()
        val work = Work(title = "Dune", authors = listOf("Frank Herbert"))
        dao.insert(work)
        // The owned copy goes in last: the shelf that shows it has seen every write.
        val watched = async { withTimeout(10_000) { dao.shelf().first { items -> items.any { it.copy.id == "OWNED" } } } }
        // Each status gets one copy whose id is the status name, so the ids read back name the
        // statuses shown.
        for (status in CopyStatus.entries.reversed()) dao.insert(Copy(id = status.name, workId = work.id, status = status, addedAt = 1))

        assertEquals(setOf("OWNED", "LENT"), watched.await().map { it.copy.id }.toSet())
        // shelfAndBorrowed adds borrowed copies to what the shelf shows.
        assertEquals(setOf("OWNED", "LENT", "BORROWED"), dao.shelfAndBorrowed().first().map { it.copy.id }.toSet())
    }

    /** The activity feed pages on (at, id), so entries sharing a time are neither lost nor repeated. */
    @Test
    fun activityPagesContinueAfterTheCursorAndMatchTitlesLiterally() = runBlocking {
        val db = open()
        val library = Library(db)
        val sale = Work(title = "50% off_shelf", authors = listOf("A"))
        val other = Work(title = "500 off shelf", authors = listOf("B"))
        db.dao().insert(sale)
        db.dao().insert(other)
        // Three entries share at = 5, which is the tie the (at, id) cursor has to handle.
        for (id in listOf("a", "b", "c")) db.dao().insert(Activity(id = id, at = 5, kind = ActivityKind.ADDED, workId = sale.id))
        db.dao().insert(Activity(id = "d", at = 4, kind = ActivityKind.ADDED, workId = other.id))

        fun ids(page: List<ActivityItem>) = page.map { it.activity.id }
        val first = library.activityPage(2, null, null, null, null, false, null)
        // Newest first and, at equal times, highest id first: c, then b.
        assertEquals(listOf("c", "b"), ids(first))
        assertEquals(sale, first[0].work)
        // Continuing after (5, "b") gives a, the last entry at 5, and then d at 4, so nothing is
        // skipped or repeated.
        assertEquals(listOf("a", "d"), ids(library.activityPage(2, 5, "b", null, null, false, null)))
        // The % is matched as a plain character; read as a wildcard, '50%' would also match '500
        // off shelf', and d would appear.
        assertEquals(listOf("c", "b", "a"), ids(library.activityPage(10, null, null, null, null, false, "50%")))
        // Likewise _ is literal; read as a wildcard, 'f_s' would match the 'f s' inside 'off
        // shelf'.
        assertEquals(listOf("c", "b", "a"), ids(library.activityPage(10, null, null, null, null, false, "f_s")))
    }
}
