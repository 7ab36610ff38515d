/*
 * Builds a file-backed Room database, a Library for one device member, and the token, OAuth and
 * Hardcover client objects, then drives them against the server from lookupServer(). A single
 * HardcoverToken is the state they share: OAuth saves new tokens into it, the client reads its
 * token and daily usage from it, and rejections and refreshes go back through it. A test must sign
 * in or save a token before calling the client, and stop() closes the database and server
 * afterwards.
 */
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
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.setDeviceMember
import nl.zalvoto.spinebound.shared.syncWrite
import nl.zalvoto.spinebound.stubs.HardcoverAccounts.Shelved
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Rules below Settings' Hardcover jobs (SettingsHardcoverTest runs the jobs): an expired sign-in renews itself and a
 * throttled reading sync catches up, through the classes wired as the app wires them, against the Hardcover stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HardcoverTest {
    private val server = lookupServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A named database file, built with the same buildSpinebound setup the rest of the app uses.
     */
    private val db = Room.databaseBuilder(context, "hardcover.db", SpineboundDatabaseConstructor::initialize).buildSpinebound()
    private val me = runBlocking {
        // The member is created first, then recorded as this device's member in one sync write.
        Library(db).createMember("Ann", "#c08040").also { db.syncWrite { setDeviceMember(it.id, false) } }
    }
    /**
     * Activity is recorded as APP for this member, with box sets and shelf order turned off.
     */
    private val library = Library(db, ActivitySource.APP, me.id, boxSetsEnabled = { false }, shelfOrderEnabled = { false })

    private val token = HardcoverToken(context)
    /**
     * OAuth reads tokens through OAuthTokensGetter and saves new ones into the same token, so a
     * renewal is what the client reads next.
     */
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
        // single() fails the test unless the server holds exactly one book with this ISBN.
        val book = server.books.single { it.isbn13 == isbn }
        library.addBook(BookData(book.title, book.authors, Isbn.parse(isbn), source = LookupSource.OPEN_LIBRARY), setOf(me.id))
        library.dao.workByIsbn13(isbn)!!
    }

    /** The browser's part of signing in: open the authorize page and hand back where it redirects. */
    private fun browse(url: String): String = (URL(url).openConnection() as HttpURLConnection).run {
        // Redirects are not followed, so the Location header of the authorize response is the
        // redirect URI with its query parameters.
        instanceFollowRedirects = false
        getHeaderField("Location").also { disconnect() }
    }

    @Test
    fun anExpiredSignInRenewsItself() = runBlocking {
        val redirect = browse(oauth.authorizeUrl())
        // Passes the four parameters the callback may carry; getQueryParameter gives null for any
        // that is absent.
        oauth.complete(Uri.parse(redirect).let { uri -> listOf("code", "state", "iss", "error").associateWith { uri.getQueryParameter(it) } })

        // Sign-ins expire after completing, so username() only succeeds if the client renews
        // through oauth.
        server.hardcoverAccounts.expireSignIns()
        assertEquals("reader", hardcover.username())
        // The renewal must not leave the token marked rejected.
        assertFalse(token.status.value.rejected)
    }

    @Test
    fun aThrottledPassIsReportedAndTheNextOneCatchesUp() = runBlocking {
        val tidewater = add("9780300000016")
        // Status 2 on the remote shelf must end up as READING locally, as the last assertion
        // checks.
        server.hardcoverAccounts.readers.single().shelf += Shelved("9780300000016", status = 2, updatedAt = "2024-03-02T10:00:00+00:00")
        token.save("test-token", "reader")
        val sync = HardcoverReadingSync(context, library, hardcover)

        // Every request to the Hardcover API gets a 429 while this entry is set.
        server.throttled["api.hardcover.app"] = 0
        val error = sync.sync(force = true)
        // The error text is passed as the message so a mismatch prints it.
        assertTrue(error, error!!.startsWith("Couldn't reach Hardcover (HTTP 429"))
        assertEquals(error, sync.state.value.error)

        server.throttled.clear()
        // With the throttle cleared, the next forced pass returns null and clears the stored
        // error.
        assertEquals(null, sync.sync(force = true))
        assertEquals(null, sync.state.value.error)
        assertEquals(ReadingStatus.READING, library.reading(me.id, tidewater.id).first()!!.status)
    }
}
