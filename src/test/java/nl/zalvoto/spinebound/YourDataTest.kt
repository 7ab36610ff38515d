/*
 * Checks that staging a new import while an earlier one is paused leaves the new stage holding
 * exactly its own rows. Importer stages CSV text as import rows, and run() works through them
 * until the budget callback names a reason to pause.
 */
package nl.zalvoto.spinebound

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.BookLookup
import nl.zalvoto.spinebound.shared.ImportMatcher
import nl.zalvoto.spinebound.shared.ImportProgress
import nl.zalvoto.spinebound.shared.Importer
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.buildSpinebound
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A rule below Settings' "your data" jobs (SettingsDataTest runs the jobs): an import paused for its budget hands
 * its pending rows to the next export staged.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class YourDataTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(context, Backup.DB_NAME, SpineboundDatabaseConstructor::initialize).buildSpinebound()

    @After
    fun close() = db.close()

    @Test
    fun aNewExportStagedWhileAnImportIsPausedTakesOverItsPendingRows() = runBlocking {
        val importer = Importer(db)
        val first = importer.stageBookshelf("Title,Authors\nTidewater,Mara Quill\n", "first.csv")
        // The budget callback returns a reason at once, so the run pauses before finishing and
        // Paused carries that same text.
        val paused = importer.run(first, ImportMatcher(BookLookup(appGet, null))) { "today's share is used" }
        assertEquals(ImportProgress.Paused("today's share is used"), paused)

        val second = importer.stageBookshelf("Title,Authors\nTidewater,Mara Quill\nStormglass,Mara Quill\n", "second.csv")

        // Exactly the second file's two rows come back, in file order; the paused import's pending
        // Tidewater row is not listed a second time beside them.
        assertEquals(listOf("Tidewater", "Stormglass"), db.dao().importRowsNow(second).map { it.raw.title })
    }
}
