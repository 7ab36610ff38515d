/*
 * Drives the data jobs in Settings end to end through MainActivity. Each test seeds readers and
 * books straight into app.library. It then clicks through the screen, picks a file in place of the
 * document picker and waits for the screen's reply. Finally it checks the written file or the
 * database left behind. Jobs that end the process run inside exitRefused, and the restart is
 * awaited through the relaunch intent.
 */
package nl.zalvoto.spinebound

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.isoDateMillis
import nl.zalvoto.spinebound.shared.parseCsv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings' "your data" jobs from MainActivity on a small library. */
@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {
    @get:Rule val rule = createEmptyComposeRule()

    init {
        // WorkManager is one per process; without its own instance, this test's jobs could run
        // against an earlier test's app.
        ownWorkManager()
    }

    /**
     * Sorted so assertions don't depend on the order allWorks returns.
     */
    private fun titles() = runBlocking { app.library.dao.allWorks().map { it.title }.sorted() }

    @Test
    fun theExportedCsvReadsBackAsOneRowPerBook() {
        val anna = reader("Anna")
        val tidewater = book("Tidewater", "Mara Quill", "9780300000016", anna)
        runBlocking {
            app.library.setStatus(anna.id, tidewater.id, ReadingStatus.READ)
            // Ratings are kept in quarters: 15 quarters is exported as "3.75".
            app.library.setRating(anna.id, tidewater.id, 15)
        }
        val saved = file("spinebound-library.csv")

        rule.openSettings().use {
            rule.click("Export library")
            it.pick(saved)
            rule.waitFor("Saved.")
        }

        // Anna's status and rating get columns named after her; the series columns stay empty
        // because the book has none.
        assertEquals(
            listOf(
                listOf("Title", "Authors", "ISBN-13", "Series", "Series position", "Owners", "Copy status", "Anna status", "Anna rating"),
                listOf("Tidewater", "Mara Quill", "9780300000016", "", "", "Anna", "owned", "read", "3.75"),
            ),
            parseCsv(saved.readText()),
        )
    }

    @Test
    fun aRestoredBackupBringsBackTheLibraryAsItWasWhenBackedUp() {
        val anna = reader("Anna")
        book("Tidewater", "Mara Quill", "9780300000016", anna)
        val zip = file("spinebound-backup.zip")

        rule.openSettings().use {
            rule.click("Back up")
            it.pick(zip)
            // The backup holds one book; Stormglass is added after it, so its absence after the
            // restore shows replacement, not merging.
            rule.waitFor("Backed up 1 books", substring = true)
            book("Stormglass", "Mara Quill", "9780300000023", anna)

            rule.click("Restore…")
            it.pick(zip)
            rule.waitFor("Replace everything")
            exitRefused {
                // Confirming ends the process, which exitRefused turns into a SecurityException
                // thrown out of the click.
                assertThrows(SecurityException::class.java) { rule.click("Replace everything") }
                rule.waitForRestart()
            }
        }

        // The restarted app installs the restore before its database opens.
        app.backup.applyPending()
        // A fresh Room instance on Backup.DB_NAME reads what applyPending installed.
        val reopened = Room.databaseBuilder(app, Backup.DB_NAME, SpineboundDatabaseConstructor::initialize).buildSpinebound()
        assertEquals(listOf("Tidewater"), runBlocking { reopened.dao().allWorks().map { it.title } })
        reopened.close()
    }

    @Test
    fun restoreRefusesAFileThatIsNotABackup() {
        reader("Anna")
        // Rows that look like books still don't make a backup, so restore stops before its confirm
        // step.
        val notes = file("notes.txt", "Title,Authors\nTidewater,Mara Quill\n")

        rule.openSettings().use {
            rule.click("Restore…")
            it.pick(notes)
            rule.waitFor("This isn't a Spinebound backup")
        }
        rule.onNodeWithText("Replace everything").assertDoesNotExist()
    }

    @Test
    fun startingFreshEmptiesTheLibraryKeepsTheReadersWhenAskedElseShowsSetup() {
        val anna = reader("Anna")
        book("Tidewater", "Mara Quill", "9780300000016", anna)
        // Each run confirms by typing DELETE and pressing the wipe button; that ends the process,
        // so it runs under exitRefused.
        fun startFresh(alsoReaders: Boolean) = rule.openSettings().use {
            rule.click("Start fresh…")
            rule.click("Back up first (recommended)")
            if (alsoReaders) rule.click("Also remove readers")
            rule.onNodeWithText("Type DELETE to confirm").performTextInput("DELETE")
            exitRefused {
                rule.click("Wipe without backup")
                rule.waitForRestart()
            }
        }

        startFresh(alsoReaders = false)
        // Without "Also remove readers" the books are gone but Anna stays.
        assertEquals(emptyList<String>(), titles())
        assertEquals(listOf("Anna"), runBlocking { app.library.members.first().map { it.name } })

        startFresh(alsoReaders = true)
        // With the readers gone too, a new launch lands on the setup welcome.
        ActivityScenario.launch(MainActivity::class.java).use { rule.waitFor("Welcome to Spinebound") }
    }

    @Test
    fun aBookshelfExportIsMatchedReviewedAndAddedThroughTheWizard() {
        // This test starts its own lookup server for the wizard's matching and stops it in
        // finally, even when a wait times out.
        val server = lookupServer()
        try {
            val anna = reader("Anna")
            // Of the three rows, the first has an ISBN. The second has none, a quoted tag cell
            // holding a comma and Read set to 1. The third has an unknown author. Only the first
            // is ready before review.
            val export = file(
                "bookshelf.csv",
                "Title,Authors,ISBN,Tags,Read\r\n" +
                    "The Long Winter Garden,Tomas Reyes,9780300000061,Anna,\r\n" +
                    "Copper and Ash,Tomas Reyes,,\"Anna, signed\",1\r\n" +
                    "The Unwritten Atlas,Nobody Known,,Anna,\r\n",
            )

            rule.openSettings().use {
                rule.click("Bookshelf export")
                rule.click("Choose the CSV file")
                it.pick(export)
                // Matching waits for a network, so the network is brought up until the summary
                // counts 1 of 3 ready.
                rule.networkUpUntil("1 of 3 ready to add")
                rule.click("Accept")
                rule.waitFor("Accepted · undo")
                // Accept and Skip settle the two unmatched rows; the titles asserted below show
                // Copper and Ash added and The Unwritten Atlas left out.
                rule.click("Skip")
                rule.click("A tag")
                rule.waitFor("Who read the books marked read?")
                // Anna is named as reader of rows marked read, so Copper and Ash ends up READ for
                // her.
                rule.click("Anna")
                rule.click("Add to the library")
                rule.waitFor("Added 2 books.")
            }

            assertEquals(listOf("Copper and Ash", "The Long Winter Garden"), titles())
            val copper = runBlocking { app.library.dao.allWorks().single { it.title == "Copper and Ash" } }
            assertEquals(ReadingStatus.READ, runBlocking { app.library.reading(anna.id, copper.id).first()?.status })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aGoodreadsExportAddsAReadersReadDatesToBooksInTheLibrary() {
        val anna = reader("Anna")
        // Ben is created but, unlike reader(), not claimed as this phone's own.
        val ben = runBlocking { app.library.createMember("Ben", "#3c7ac0") }
        val tidewater = book("Tidewater", "Mara Quill", "9780300000016", anna)
        val stormglass = book("Stormglass", "Mara Quill", "9780300000023", anna)
        val export = file(
            "goodreads_library_export.csv",
            "Book Id,Title,Author,ISBN,ISBN13,My Rating,Date Read,Read Count,Exclusive Shelf\n" +
                "101,Tidewater,Mara Quill,\"=\"\"0300000014\"\"\",\"=\"\"9780300000016\"\"\",4,2023/05/14,1,read\n" +
                "102,Stormglass,Mara Quill,,,0,,0,currently-reading\n" +
                "103,The Unwritten Atlas,Nobody Known,,,0,,0,to-read\n",
        )

        rule.openSettings().use {
            rule.click("Bookshelf export")
            rule.click("Goodreads: one reader's read dates and ratings")
            rule.click("Ben")
            rule.click("Choose the CSV file")
            it.pick(export)
            // Two of three rows match library books; The Unwritten Atlas isn't in the library.
            rule.waitFor("2 books get reads", substring = true)
            rule.click("Add the reads")
            rule.waitFor("Added reads to 2 books", substring = true)
        }

        val read = runBlocking { app.library.reading(ben.id, tidewater.id).first()!! }
        assertEquals(ReadingStatus.READ, read.status)
        assertEquals(isoDateMillis("2023-05-14"), read.endedAt)
        // Four stars become 16 quarters, and Date Read 2023/05/14 becomes the read's end.
        assertEquals(16, read.ratingQuarters)
        // The currently-reading shelf becomes READING.
        assertEquals(ReadingStatus.READING, runBlocking { app.library.reading(ben.id, stormglass.id).first()?.status })
        // Reads go only to the chosen reader; Anna's reading of the same book stays absent.
        assertEquals(null, runBlocking { app.library.reading(anna.id, tidewater.id).first() })
    }
}
