/*
 * Asks CoverSearch for cover candidates of one book and checks the URLs each source offers and how
 * failures are sorted. The first test gives every source what it needs, Hardcover with a token and
 * Google Images with the Google Books key and a cx value, and expects exact URLs per CoverSource.
 * The second uses a wrong key and a failing Apple host, showing that a server error lands in both
 * failed and unavailable while a refused key lands only in failed, and that the sources that
 * answered still give candidates.
 */
package nl.zalvoto.spinebound

import android.app.Application
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.CoverSearch
import nl.zalvoto.spinebound.shared.CoverSource
import nl.zalvoto.spinebound.shared.DailyUsage
import nl.zalvoto.spinebound.shared.GoogleImagesConfig
import nl.zalvoto.spinebound.shared.Hardcover
import nl.zalvoto.spinebound.shared.Isbn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoverSearchTest {
    /**
     * Fresh per test instance; stop() shuts it down so its failing set doesn't reach the next
     * test.
     */
    private val server = lookupServer()
    private val tidewater = Isbn.parse("9780300000016")!!

    @After
    fun stop() = server.stop()

    @Test
    fun coverSearchGathersCandidatesFromEverySource() = runBlocking {
        val hardcover = Hardcover(appPost, { "test-token" }, Hardcover.freePlanLimiter(DailyUsage(0, 0)) {})
        val search = CoverSearch(appGet, BuildConfig.GOOGLE_BOOKS_KEY, hardcover = hardcover, googleImages = GoogleImagesConfig(BuildConfig.GOOGLE_BOOKS_KEY, "cx"))
        // Title, author and ISBN are passed together; the expected ISBN-based URLs are built from
        // this ISBN.
        val result = search.search("Tidewater (Salt Roads #1)", "Mara Quill", tidewater)
        // Groups URLs by source in their original order, so each source's list can be compared
        // exactly.
        val urls = result.candidates.groupBy({ it.source }, { it.url })
        assertEquals(
            listOf(
                "https://covers.openlibrary.org/b/isbn/9780300000016-L.jpg?default=false",
                "https://covers.openlibrary.org/b/id/1001-L.jpg?default=false",
                "https://covers.openlibrary.org/b/id/1004-L.jpg?default=false",
            ),
            urls[CoverSource.OPEN_LIBRARY],
        )
        // Google Books gives exactly one URL, which must ask for zoom=3 and must not contain
        // edge=curl.
        assertTrue(urls.getValue(CoverSource.GOOGLE_BOOKS).single().let { "zoom=3" in it && "edge=curl" !in it })
        assertEquals(listOf("https://is1-ssl.mzstatic.com/image/thumb/Publication/9780300000016/1200x1200bb.jpg"), urls[CoverSource.APPLE_BOOKS])
        assertEquals(listOf("https://images.gr-assets.com/books/9780300000016l.jpg"), urls[CoverSource.GOODREADS])
        assertEquals(listOf("https://covers.example/9780300000016.jpg"), urls[CoverSource.GOOGLE_IMAGES])
        assertEquals(listOf("https://assets.hardcover.app/editions/9780300000016.jpg"), urls[CoverSource.HARDCOVER])
        assertEquals(emptyMap<CoverSource, String>(), result.failed)
    }

    @Test
    fun aFailingSourceIsRetryableButARefusedKeyIsNot() = runBlocking {
        server.failing += "itunes.apple.com"
        // No Hardcover client or Google Images config is passed here, and the key is one Google
        // Books refuses.
        val result = CoverSearch(appGet, "wrong-key").search("Tidewater", "Mara Quill", tidewater)
        assertEquals("HTTP 500 from itunes.apple.com", result.failed[CoverSource.APPLE_BOOKS])
        assertEquals("HTTP 400 from www.googleapis.com", result.failed[CoverSource.GOOGLE_BOOKS])
        // The 500 counts as retryable and so as unavailable; the 400 from the refused key does
        // not.
        assertEquals(setOf(CoverSource.APPLE_BOOKS), result.unavailable)
        // Candidates still come from the sources that answered.
        assertEquals(setOf(CoverSource.OPEN_LIBRARY, CoverSource.GOODREADS), result.candidates.map { it.source }.toSet())
    }
}
