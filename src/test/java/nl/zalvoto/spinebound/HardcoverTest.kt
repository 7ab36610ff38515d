package nl.zalvoto.spinebound

import android.app.Application
import android.net.Uri
import androidx.room.Room
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.ActivitySource
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Hardcover
import nl.zalvoto.spinebound.shared.HardcoverTokenRejected
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.SeriesChange
import nl.zalvoto.spinebound.shared.SeriesDetection
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.isoDateMillis
import nl.zalvoto.spinebound.shared.setDeviceMember
import nl.zalvoto.spinebound.shared.syncWrite
import nl.zalvoto.spinebound.stubs.HardcoverAccounts.Read
import nl.zalvoto.spinebound.stubs.HardcoverAccounts.Shelved
import nl.zalvoto.spinebound.stubs.LookupServer
import nl.zalvoto.spinebound.stubs.LookupServer.Book
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The Hardcover jobs of Settings (J43–J47) through the classes the screen calls, wired as the app wires
 * them, against the Hardcover stand-in on a real database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HardcoverTest {
    private val server = LookupServer().apply {
        books += listOf(
            Book("9780300000016", "Tidewater", listOf("Mara Quill"), series = "The Salt Roads", position = 1.0),
            Book("9780300000023", "Stormglass", listOf("Mara Quill"), series = "The Salt Roads", position = 2.0),
            Book("9789020000016", "Getijdenwater", listOf("Mara Quill"), originalTitle = "Tidewater", language = "nl",
                series = "The Salt Roads", position = 1.0),
            Book("9780300000078", "Copper and Ash", listOf("Tomas Reyes"), services = setOf(LookupServer.Service.OPEN_LIBRARY)),
        )
        System.setProperty("spinebound.hosts", baseUrl)
    }
    private val context = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(context, "hardcover.db", SpineboundDatabaseConstructor::initialize).buildSpinebound()
    private val me = runBlocking {
        Library(db).createMember("Ann", "#c08040").also { db.syncWrite { setDeviceMember(it.id, false) } }
    }
    private val library = Library(db, ActivitySource.APP, me.id, boxSetsEnabled = { false }, shelfOrderEnabled = { false })

    private val token = HardcoverToken(context)
    private val oauth = HardcoverOAuth(BuildConfig.HARDCOVER_CLIENT_ID, appPost, OAuthTokensGetter(token), { token.save(it) })
    private val hardcover = Hardcover(
        appPost, HardcoverTokenGetter(token), Hardcover.freePlanLimiter(token.getUsage(), token::setUsage),
        HardcoverTokenRejecter(token), HardcoverRefresh(oauth),
    )

    @After
    fun stop() {
        db.close()
        server.stop()
    }

    /** Adds the stand-in's book [isbn] to the library as a lookup would have found it. */
    private fun add(isbn: String): Work = runBlocking {
        val book = server.books.single { it.isbn13 == isbn }
        library.addBook(BookData(book.title, book.authors, Isbn.parse(isbn), source = LookupSource.OPEN_LIBRARY), setOf(me.id))
        library.dao.workByIsbn13(isbn)!!
    }

    /** The browser's part of signing in: open the authorize page and hand back where it redirects. */
    private fun browse(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    @Test
    fun signingInOnHardcoverConnectsAndRenewsItself() = runBlocking {
        val redirect = browse(oauth.authorizeUrl())
        assertTrue(redirect, redirect.startsWith("spinebound://hardcover?"))
        oauth.complete(Uri.parse(redirect).let { uri -> listOf("code", "state", "iss", "error").associateWith { uri.getQueryParameter(it) } })
        token.markAccepted(hardcover.username())
        assertEquals(HardcoverStatus(connected = true, username = "reader", oauth = true), token.status.value)

        server.hardcoverAccounts.expireSignIns()
        assertEquals("reader", hardcover.username())
        assertFalse(token.status.value.rejected)
    }

    @Test
    fun aPastedTokenIsSavedOnlyOnceHardcoverAcceptsIt() = runBlocking {
        assertThrows(HardcoverTokenRejected::class.java) { runBlocking { hardcover.username("not-a-token") } }
        assertFalse(token.status.value.connected)

        val pasted = " Bearer test-token "
        token.save(pasted, hardcover.username(pasted))
        assertEquals(HardcoverStatus(connected = true, username = "reader"), token.status.value)
        assertTrue(hardcover.connected)
    }

    @Test
    fun aBookReadOnHardcoverBecomesReadForTheReader() = runBlocking {
        val tidewater = add("9780300000016")
        server.hardcoverAccounts.readers.single().shelf += listOf(
            Shelved("9780300000016", status = 3, updatedAt = "2024-03-02T10:00:00+00:00", rating = 4.5,
                reads = listOf(Read("2024-02-01", "2024-03-01"))),
            Shelved("9780300000078", status = 1, updatedAt = "2024-03-03T10:00:00+00:00"),
        )
        token.save("test-token", "reader")
        val sync = HardcoverReadingSync(context, library, hardcover)

        assertEquals(null, sync.sync(force = true, full = true))
        assertEquals(HardcoverSyncState(lastSyncAt = sync.state.value.lastSyncAt, matched = 1, notInLibrary = 1), sync.state.value)
        val read = library.reading(me.id, tidewater.id).first()!!
        assertEquals(ReadingStatus.READ, read.status)
        assertEquals(isoDateMillis("2024-02-01") to isoDateMillis("2024-03-01"), read.startedAt to read.endedAt)
        assertEquals(18, read.ratingQuarters)
    }

    @Test
    fun aThrottledPassIsReportedAndTheNextOneCatchesUp() = runBlocking {
        val tidewater = add("9780300000016")
        server.hardcoverAccounts.readers.single().shelf += Shelved("9780300000016", status = 2, updatedAt = "2024-03-02T10:00:00+00:00")
        token.save("test-token", "reader")
        val sync = HardcoverReadingSync(context, library, hardcover)

        server.throttled["api.hardcover.app"] = 0
        val error = sync.sync(force = true)
        assertTrue(error, error!!.startsWith("Couldn't reach Hardcover (HTTP 429"))
        assertEquals(error, sync.state.value.error)

        server.throttled.clear()
        assertEquals(null, sync.sync(force = true))
        assertEquals(null, sync.state.value.error)
        assertEquals(ReadingStatus.READING, library.reading(me.id, tidewater.id).first()!!.status)
    }

    @Test
    fun refreshingATranslationGivesItsOriginalTitle() = runBlocking {
        val translation = add("9789020000016")
        token.save("test-token", "reader")

        assertTrue(refreshFromHardcover(library, hardcover, translation.id))
        assertEquals("Tidewater", library.work(translation.id)!!.originalTitle)
        assertFalse(library.worksWithoutOriginalTitle().any { it.id == translation.id })
    }

    @Test
    fun aSeriesUpdateIsPreviewedThenApplied() = runBlocking {
        val stormglass = add("9780300000023")
        val copper = add("9780300000078")
        library.setSeries(stormglass.id, "Salt Road Tales", 5.0)
        token.save("test-token", "reader")

        val preview = library.previewHardcoverSeries(listOf(stormglass.id, copper.id)) { hardcoverSeriesHints(hardcover, it) }
        val found = SeriesHint("The Salt Roads", 2.0, hardcoverId = 300, totalVolumes = 2)
        assertEquals(listOf(SeriesChange(stormglass.id, "Stormglass", listOf(found))), preview.changes)
        assertEquals(listOf("Copper and Ash"), preview.unmatched)

        assertEquals(1, library.applyHardcoverSeries(preview.changes))
        val link = library.dao.seriesOfWork(stormglass.id).single()
        assertEquals(2.0, link.position)
        assertEquals(listOf("The Salt Roads"), library.dao.allSeries().map { it.name })
    }

    @Test
    fun detectingSeriesPutsABookWithoutOneInHardcoversSeries() = runBlocking {
        val tidewater = add("9780300000016")
        token.save("test-token", "reader")

        val hints: suspend (Work) -> List<SeriesHint> = { hardcoverSeriesHints(hardcover, it) }
        val detection = library.detectSeries(hints.takeIf { hardcover.connected })
        assertEquals(SeriesDetection(examined = 1, linked = 1), detection)
        val link = library.dao.seriesOfWork(tidewater.id).single()
        assertEquals("The Salt Roads" to 1.0, library.dao.series(link.seriesId)!!.name to link.position)
    }
}
