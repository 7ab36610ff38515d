package nl.zalvoto.spinebound

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.servers.StandIns
import nl.zalvoto.spinebound.shared.isoDateMillis
import nl.zalvoto.spinebound.stubs.HardcoverAccounts.Read
import nl.zalvoto.spinebound.stubs.HardcoverAccounts.Shelved
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings' Hardcover jobs from MainActivity against the Hardcover stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsHardcoverTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val server = lookupServer()
    /**
     * Created at construction, so setup is already done when Settings opens.
     */
    private val anna = reader("Anna")

    @After
    fun stop() = server.stop()

    private fun connected() = app.hardcoverToken.save("test-token", "reader")

    /** The browser's part of signing in: open the authorize page and hand back where it redirects. */
    private fun browse(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Left unfollowed so the Location header, the app's redirect link carrying the result,
        // comes back instead of being fetched; reading a header sends the request.
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    @Test
    fun signingInOnHardcoverConnects() = signIn()

    /** The start's stand-ins behind one port: the issuer follows the host setting, not the lookup stand-in's own port. */
    @Test
    fun signingInThroughTheStartsStandInsConnects() = StandIns().use { standIns ->
        System.setProperty("spinebound.hosts", standIns.base)
        signIn()
    }

    private fun signIn() {
        rule.openSettings().use {
            rule.click("Connect Hardcover")
            // Connecting asks the system to open the authorize URL; the test plays the browser
            // with it.
            val redirect = browse(shadowOf(app).nextStartedActivity.dataString!!)
            // The redirect comes back to the running activity, as the system delivers spinebound:// links.
            it.onActivity { activity ->
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
            }
            rule.waitFor("Signed in as @reader")
        }
        // oauth = true marks a browser sign-in; the pasted-token test expects the same status
        // without it.
        assertEquals(HardcoverStatus(connected = true, username = "reader", oauth = true), app.hardcoverToken.status.value)
    }

    @Test
    fun aPastedTokenIsSavedOnlyOnceHardcoverAcceptsIt() {
        rule.openSettings().use {
            rule.onNodeWithText("Personal API token").performTextInput("not-a-token")
            rule.click("Save")
            rule.waitFor("Hardcover didn't accept that token", substring = true)
            assertEquals(false, app.hardcoverToken.status.value.connected)

            // The token with surrounding spaces and a Bearer prefix still connects.
            rule.onNodeWithText("Personal API token").performTextReplacement(" Bearer test-token ")
            rule.click("Save")
            rule.waitFor("Signed in as @reader")
        }
        assertEquals(HardcoverStatus(connected = true, username = "reader"), app.hardcoverToken.status.value)
    }

    @Test
    fun aBookReadOnHardcoverBecomesReadForTheReader() {
        val tidewater = book("Tidewater", "Mara Quill", "9780300000016", anna)
        server.hardcoverAccounts.readers.single().shelf += listOf(
            Shelved("9780300000016", status = 3, updatedAt = "2024-03-02T10:00:00+00:00", rating = 4.5,
                reads = listOf(Read("2024-02-01", "2024-03-01"))),
            Shelved("9780300000078", status = 1, updatedAt = "2024-03-03T10:00:00+00:00"),
        )
        connected()

        rule.openSettings().use {
            // Clicked only while sync is off, since a click toggles it.
            if (!app.hardcoverSync.state.value.enabled) rule.click("Sync reading status from Hardcover")
            rule.click("Sync now")
            rule.waitFor("1 book matched, 1 not in your library", substring = true)
        }

        val read = runBlocking { app.library.reading(anna.id, tidewater.id).first()!! }
        assertEquals(ReadingStatus.READ, read.status)
        assertEquals(isoDateMillis("2024-02-01") to isoDateMillis("2024-03-01"), read.startedAt to read.endedAt)
        // 4.5 stars become 18 quarters; the start and end come from the single Read entry.
        assertEquals(18, read.ratingQuarters)
    }

    @Test
    fun refreshingATranslationGivesItsOriginalTitle() {
        // The library holds the translation's title; refreshing by its ISBN records the work's
        // title as originalTitle.
        val translation = book("Getijdenwater", "Mara Quill", "9789020000016", anna)
        connected()

        rule.openSettings().use {
            rule.click("Refresh from Hardcover")
            rule.waitFor("Refreshed 1 of 1 books")
        }

        assertEquals("Tidewater", runBlocking { app.library.work(translation.id)!!.originalTitle })
    }

    @Test
    fun aRefreshWhileHardcoverFailsReportsNothingRefreshed() {
        book("Getijdenwater", "Mara Quill", "9789020000016", anna)
        connected()
        // With the Hardcover API host failing, refresh reports zero successes rather than
        // erroring.
        server.failing += "api.hardcover.app"

        rule.openSettings().use {
            rule.click("Refresh from Hardcover")
            rule.waitFor("Refreshed 0 of 1 books")
        }
    }

    @Test
    fun aSeriesUpdateIsPreviewedThenApplied() {
        val stormglass = book("Stormglass", "Mara Quill", "9780300000023", anna)
        book("Small Hours", "Ada Linde", "9780300000092", anna)
        // Stormglass starts in another series at 5.0, so the preview has a change to show.
        runBlocking { app.library.setSeries(stormglass.id, "Salt Road Tales", 5.0) }
        connected()

        rule.openSettings().use {
            rule.click("Update series from Hardcover")
            rule.waitFor("Stormglass → The Salt Roads #2, 3 volumes")
            rule.waitFor("Not found on Hardcover, unchanged: Small Hours")
            rule.click("Apply")
            // Applying finishes after the click returns, so the test polls until the position
            // reads 2.0.
            rule.waitUntil(30_000) { runBlocking { app.library.dao.seriesOfWork(stormglass.id).single().position } == 2.0 }
        }

        // Only The Salt Roads is left; the Salt Road Tales name no longer appears.
        assertEquals(listOf("The Salt Roads"), runBlocking { app.library.dao.allSeries().map { it.name } })
    }

    @Test
    fun detectingSeriesPutsABookWithoutOneInHardcoversSeries() {
        val tidewater = book("Tidewater", "Mara Quill", "9780300000016", anna)
        connected()

        rule.openSettings().use {
            rule.click("Detect series")
            rule.waitFor("Linked 1 of 1 books without a series")
        }

        val link = runBlocking { app.library.dao.seriesOfWork(tidewater.id).single() }
        // Tidewater is linked as volume 1.0 of The Salt Roads.
        assertEquals("The Salt Roads" to 1.0, runBlocking { app.library.dao.series(link.seriesId)!!.name } to link.position)
    }
}
