package nl.zalvoto.spinebound

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookLookup
import nl.zalvoto.spinebound.shared.CommitSummary
import nl.zalvoto.spinebound.shared.GoodreadsSummary
import nl.zalvoto.spinebound.shared.ImportMatcher
import nl.zalvoto.spinebound.shared.ImportProgress
import nl.zalvoto.spinebound.shared.ImportRowStatus
import nl.zalvoto.spinebound.shared.ImportTag
import nl.zalvoto.spinebound.shared.Importer
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadFlagChoice
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.TagMeaning
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.isoDateMillis
import nl.zalvoto.spinebound.shared.parseCsv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Settings' "your data" jobs on a small library in the app's own database file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class YourDataTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private var db = open()
    private val library get() = Library(db)
    private val backup = Backup(context) { db }

    private fun open() =
        Room.databaseBuilder(context, Backup.DB_NAME, SpineboundDatabaseConstructor::initialize).buildSpinebound()

    @After
    fun close() = db.close()

    /** A file the test writes, standing where a document picker's result would. */
    private fun file(name: String, text: String? = null) = File(context.filesDir, name).apply { text?.let(::writeText) }

    private val File.uri: Uri get() = Uri.fromFile(this)

    private suspend fun add(title: String, author: String, isbn: String, owner: Member) =
        library.addBook(BookData(title, listOf(author), Isbn.parse(isbn), source = LookupSource.MANUAL), setOf(owner.id))
            as AddResult.Added

    private suspend fun workId(title: String) = db.dao().allWorks().single { it.title == title }.id

    private suspend fun titles() = db.dao().allWorks().map { it.title }.sorted()

    @Test
    fun theExportedCsvReadsBackAsOneRowPerBook() = runBlocking {
        val anna = library.createMember("Anna", "#c05a3c")
        add("Tidewater", "Mara Quill", "9780300000016", anna)
        library.setStatus(anna.id, workId("Tidewater"), ReadingStatus.READ)
        library.setRating(anna.id, workId("Tidewater"), 15)
        val saved = file("spinebound-library.csv")
        val message = mutableStateOf<String?>(null)

        saveLibraryCsv(library, context, saved.uri, message)

        assertEquals("Saved.", message.value)
        assertEquals(
            listOf(
                listOf("Title", "Authors", "ISBN-13", "Series", "Series position", "Owners", "Copy status", "Anna status", "Anna rating"),
                listOf("Tidewater", "Mara Quill", "9780300000016", "", "", "Anna", "owned", "read", "3.75"),
            ),
            parseCsv(saved.readText()),
        )
    }

    @Test
    fun aRestoredBackupBringsBackTheLibraryAsItWasWhenBackedUp() = runBlocking {
        val anna = library.createMember("Anna", "#c05a3c")
        add("Tidewater", "Mara Quill", "9780300000016", anna)
        val zip = file(Backup.fileName())
        val written = context.contentResolver.openOutputStream(zip.uri)!!.use { backup.export(it) }
        add("Stormglass", "Mara Quill", "9780300000023", anna)
        library.createMember("Ben", "#3c7ac0")

        val staged = backup.stage(zip.uri)
        backup.commit()
        // The app swaps a committed restore in at its next start, before the database opens.
        db.close()
        backup.applyPending()
        db = open()

        assertEquals(written, staged.counts)
        assertEquals(listOf("Tidewater"), titles())
        assertEquals(listOf("Anna"), library.members.first().map { it.name })
    }

    @Test
    fun restoreRefusesAFileThatIsNotABackup() {
        val notes = file("notes.txt", "Title,Authors\nTidewater,Mara Quill\n")
        val refused = assertThrows(IOException::class.java) { runBlocking { backup.stage(notes.uri) } }
        assertEquals("This isn't a Spinebound backup", refused.message)
    }

    @Test
    fun startingFreshEmptiesTheLibraryAndKeepsTheReadersOnlyWhenAsked() = runBlocking {
        val anna = library.createMember("Anna", "#c05a3c")
        add("Tidewater", "Mara Quill", "9780300000016", anna)

        backup.wipe(includeReaders = false)
        assertEquals(emptyList<String>(), titles())
        assertEquals(listOf("Anna"), library.members.first().map { it.name })

        backup.wipe(includeReaders = true)
        assertEquals(emptyList<Member>(), library.members.first())
    }

    @Test
    fun aBookshelfExportIsMatchedReviewedAndCommittedToTheLibrary() = runBlocking {
        val server = lookupServer()
        try {
            val anna = library.createMember("Anna", "#c05a3c")
            val export = file(
                "bookshelf.csv",
                "Title,Authors,ISBN,Tags,Read\r\n" +
                    "The Long Winter Garden,Tomas Reyes,9780300000061,Anna,\r\n" +
                    "Copper and Ash,Tomas Reyes,,\"Anna, signed\",1\r\n" +
                    "The Unwritten Atlas,Nobody Known,,Anna,\r\n",
            )
            val importer = Importer(db)
            val lookup = BookLookup(
                appGet, "test-key",
                openLibraryLimiter = BookLookup.openLibraryLimiter(), googleBooksLimiter = BookLookup.googleBooksLimiter(),
            )

            val runId = importer.stageBookshelf(readCsv(context, export.uri)!!, export.name)
            assertEquals(ImportProgress.Done, importer.run(runId, ImportMatcher(lookup)))
            val rows = db.dao().importRowsNow(runId)
            assertEquals(
                listOf(ImportRowStatus.MATCHED, ImportRowStatus.NEEDS_REVIEW, ImportRowStatus.UNMATCHED),
                rows.map { it.status },
            )
            importer.accept(rows[1].importKey)
            importer.skip(rows[2].importKey)
            importer.setTagMeaning(ImportTag(runId, "signed", TagMeaning.PLAIN_TAG))
            importer.setReadFlag(runId, ReadFlagChoice.MEMBER, anna.id)

            assertEquals(CommitSummary(2, 0, 0, emptyList()), importer.commit(runId))
            assertEquals(listOf("Copper and Ash", "The Long Winter Garden"), titles())
            assertEquals(ReadingStatus.READ, library.reading(anna.id, workId("Copper and Ash")).first()?.status)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aNewExportStagedWhileAnImportIsPausedTakesOverItsPendingRows() = runBlocking {
        val importer = Importer(db)
        val first = importer.stageBookshelf("Title,Authors\nTidewater,Mara Quill\n", "first.csv")
        val paused = importer.run(first, ImportMatcher(BookLookup(appGet, null))) { "today's share is used" }
        assertEquals(ImportProgress.Paused("today's share is used"), paused)

        val second = importer.stageBookshelf("Title,Authors\nTidewater,Mara Quill\nStormglass,Mara Quill\n", "second.csv")

        assertEquals(listOf("Tidewater", "Stormglass"), db.dao().importRowsNow(second).map { it.raw.title })
    }

    @Test
    fun aGoodreadsExportAddsAReadersReadDatesToBooksInTheLibrary() = runBlocking {
        val anna = library.createMember("Anna", "#c05a3c")
        val ben = library.createMember("Ben", "#3c7ac0")
        add("Tidewater", "Mara Quill", "9780300000016", anna)
        add("Stormglass", "Mara Quill", "9780300000023", anna)
        val export = file(
            "goodreads_library_export.csv",
            "Book Id,Title,Author,ISBN,ISBN13,My Rating,Date Read,Read Count,Exclusive Shelf\n" +
                "101,Tidewater,Mara Quill,\"=\"\"0300000014\"\"\",\"=\"\"9780300000016\"\"\",4,2023/05/14,1,read\n" +
                "102,Stormglass,Mara Quill,,,0,,0,currently-reading\n" +
                "103,The Unwritten Atlas,Nobody Known,,,0,,0,to-read\n",
        )
        val importer = Importer(db)

        val runId = importer.stageGoodreads(readCsv(context, export.uri)!!, export.name, ben.id)

        assertEquals(GoodreadsSummary(2, 0, 0, emptyList()), importer.commitGoodreads(runId))
        val tidewater = library.reading(ben.id, workId("Tidewater")).first()!!
        assertEquals(ReadingStatus.READ, tidewater.status)
        assertEquals(isoDateMillis("2023-05-14"), tidewater.endedAt)
        assertEquals(16, tidewater.ratingQuarters)
        assertEquals(ReadingStatus.READING, library.reading(ben.id, workId("Stormglass")).first()?.status)
        assertEquals(null, library.reading(anna.id, workId("Tidewater")).first())
    }
}
