/*
 * Runs BookLookup and GenreMapper under Robolectric against the server that lookupServer() starts,
 * checking which source supplies each field of a found book, how failing sources split into failed
 * and unavailable, and how a 429 holds back later requests. Each test instance gets a fresh server
 * and a shared lookup built with the Google Books key from BuildConfig. Tests that need Hardcover
 * build their own BookLookup around a Hardcover client. The server's throttled and failing
 * collections make one host answer 429 or fail, and its requests list lets a test count calls. The
 * last test starts SpineboundApp itself and polls until its startup backfill has filled a book's
 * genres.
 */
package nl.zalvoto.spinebound

import android.app.Application
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BookLookup
import nl.zalvoto.spinebound.shared.DailyUsage
import nl.zalvoto.spinebound.shared.Edition
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.GenreMapper
import nl.zalvoto.spinebound.shared.Hardcover
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LabelSource
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SourceLabel
import nl.zalvoto.spinebound.shared.Work
import nl.zalvoto.spinebound.shared.fetchDescription
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookLookupTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own server, and stop() shuts it
     * down afterwards so throttles and failures don't carry over.
     */
    private val server = lookupServer()
    /**
     * Its own Open Library and Google Books limiters keep rate-limit state in this instance only,
     * and that state carries from one lookup call to the next within a test, as the 429 test
     * relies on.
     */
    private val lookup = BookLookup(
        appGet, BuildConfig.GOOGLE_BOOKS_KEY,
        openLibraryLimiter = BookLookup.openLibraryLimiter(), googleBooksLimiter = BookLookup.googleBooksLimiter(),
    )

    @After
    fun stop() = server.stop()

    /**
     * Every ISBN used here parses, and the !! turns a null from Isbn.parse into an immediate
     * failure.
     */
    private fun isbn(text: String) = Isbn.parse(text)!!

    @Test
    fun isbnLookupTakesTheBookFromOpenLibraryAndItsCoverFromGoogleBooks() = runBlocking {
        val found = lookup.lookup(isbn("9780300000047")) as LookupResult.Found
        assertEquals("Quiet Orchard", found.book.title)
        assertEquals(listOf("Elin Barrow"), found.book.authors)
        assertEquals(LookupSource.OPEN_LIBRARY, found.book.source)
        assertEquals(listOf("Gardening"), found.book.labels.map { it.label })
        // Only the prefix is checked, so the Google Books id in the URL may be anything.
        assertTrue(found.book.coverUrl!!.startsWith("https://books.google.com/books/content?id="))
        assertEquals(emptyMap<LookupSource, String>(), found.failed)
    }

    @Test
    fun hardcoverAddsTheSeriesAndReportsItForTheIsbn() = runBlocking {
        val reported = mutableListOf<Pair<Isbn, List<SeriesHint>>>()
        // The last argument receives usage updates; a no-op here means nothing is kept between
        // tests.
        val hardcover = Hardcover(appPost, { "test-token" }, Hardcover.freePlanLimiter(DailyUsage(0, 0)) {})
        // onHardcoverSeries collects each report so the test can check it fired once, with the
        // looked-up ISBN and the same hints the book got.
        val found = BookLookup(appGet, BuildConfig.GOOGLE_BOOKS_KEY, hardcover = hardcover, onHardcoverSeries = { isbn, hints -> reported += isbn to hints })
            .lookup(isbn("9780300000023")) as LookupResult.Found
        val series = listOf(SeriesHint("The Salt Roads", 2.0, hardcoverId = 300, totalVolumes = 3))
        // The book still comes from Open Library; Hardcover only adds its series.
        assertEquals(LookupSource.OPEN_LIBRARY, found.book.source)
        assertEquals(series, found.book.series)
        assertEquals(listOf(isbn("9780300000023") to series), reported)
    }

    @Test
    fun aRefusedHardcoverTokenFailsOnlyHardcoverAndForGood() = runBlocking {
        val hardcover = Hardcover(appPost, { "old-token" }, Hardcover.freePlanLimiter(DailyUsage(0, 0)) {})
        val found = BookLookup(appGet, BuildConfig.GOOGLE_BOOKS_KEY, hardcover = hardcover).lookup(isbn("9780300000023")) as LookupResult.Found
        assertEquals("Stormglass", found.book.title)
        // HARDCOVER is in failed but not in unavailable, unlike the retryable 429 case below, and
        // the client remembers the refusal in tokenRejected.
        assertEquals(setOf(LookupSource.HARDCOVER), found.failed.keys)
        assertEquals(emptySet<LookupSource>(), found.unavailable)
        assertTrue(hardcover.tokenRejected)
    }

    @Test
    fun anIsbnNoServiceKnowsIsNotFoundWithoutAnyUnavailableSource() = runBlocking {
        // An ISBN that none of the sources know.
        val result = lookup.lookup(isbn("9780300000993"))
        assertTrue(result is LookupResult.NotFound)
        assertEquals(emptySet<LookupSource>(), result.unavailable)
        // This lookup was built without a Hardcover client, yet HARDCOVER shows in failed and not
        // in unavailable, so the result stays a plain NotFound.
        assertEquals(setOf(LookupSource.HARDCOVER), result.failed.keys)
    }

    @Test
    fun a429FromOpenLibraryIsReportedUnavailableAndHoldsBackItsNextRequests() = runBlocking {
        // Open Library answers 429 for this host; the value 60 reappears in the second lookup's
        // message as a 60 s wait.
        server.throttled["openlibrary.org"] = 60
        val first = lookup.lookup(isbn("9780300000023")) as LookupResult.Found
        // Google Books fills in while Open Library is throttled.
        assertEquals(LookupSource.GOOGLE_BOOKS, first.book.source)
        assertEquals("Stormglass", first.book.title)
        assertEquals(setOf(LookupSource.OPEN_LIBRARY), first.unavailable)
        assertEquals("HTTP 429 from openlibrary.org", first.failed[LookupSource.OPEN_LIBRARY])

        // Counted before the second lookup: the same count afterwards shows the limiter refused
        // locally without sending any Open Library request.
        val asked = server.requests.count { it.startsWith("openlibrary.org/") }
        val second = lookup.lookup(isbn("9780300000030"))
        assertEquals("rate limited, try again in 60 s", second.failed[LookupSource.OPEN_LIBRARY])
        assertEquals(asked, server.requests.count { it.startsWith("openlibrary.org/") })
    }

    @Test
    fun onlineSearchListsEachBookOnceWithOpenLibraryFirst() = runBlocking {
        // The query matches books from both sources; each title appears once, Open Library's four
        // first and Google Books' one after.
        val result = lookup.searchOnline("mara quill")
        assertEquals(
            listOf("Tidewater", "Stormglass", "Lanternfall", "The Salt Roads Box Set: Books 1-3", "Getijdenwater"),
            result.books.map { it.title },
        )
        assertEquals(List(4) { LookupSource.OPEN_LIBRARY } + LookupSource.GOOGLE_BOOKS, result.books.map { it.source })
        assertEquals(isbn("9780300000016"), result.books.first().isbn)
    }

    @Test
    fun backfillsReadLabelsDescriptionAndEditionFromOpenLibrary() = runBlocking {
        val tidewater = isbn("9780300000016")
        // Each backfill call takes the ISBN; the description call also takes a title and an
        // author, which may be null.
        assertEquals(listOf("Fantasy", "Sea stories"), lookup.workLabels(tidewater)!!.map { it.label })
        assertEquals("A salt-road caravan follows the tide.", lookup.openLibraryDescription(tidewater, "Tidewater", "Mara Quill"))
        assertEquals(Edition(412, BookFormat.PAPERBACK), lookup.edition(tidewater))
        assertEquals("", lookup.openLibraryDescription(isbn("9780300000993"), null, null))
        // While Open Library can't be asked, a description is left for a later run, not stored empty.
        server.failing += "openlibrary.org"
        // With Open Library failing, fetchDescription returns null rather than a description.
        assertNull(fetchDescription(Work(title = "Tidewater", authors = listOf("Mara Quill"), isbn13 = tidewater.isbn13), lookup))
    }

    @Test
    fun aSubjectPathGivesItsGenreAndNoLiteraryFiction() {
        // Wraps each label as a Google Books SourceLabel and keeps only the guessed genres, in
        // order.
        fun genres(vararg labels: String) = GenreMapper.guess("w", labels.map { SourceLabel(LabelSource.GOOGLE_BOOKS, it) }).genres.map { it.genre }
        // Of these two subject paths, only FANTASY comes back.
        assertEquals(listOf(Genre.FANTASY), genres("Fiction / Fantasy / General", "Fiction / Science Fiction / General"))
        // A label with a diacritic maps as well.
        assertEquals(listOf(Genre.POETRY), genres("Poëzie"))
    }

    @Test
    @Config(application = SpineboundApp::class)
    fun theAppsStartFillsTheGenresOfABookThatHasNone() {
        val app = RuntimeEnvironment.getApplication() as SpineboundApp
        val stormglass = runBlocking {
            val me = app.library.createMember("Ann", "#c08040")
            // Added as MANUAL without labels, so the book starts with no genres.
            app.library.addBook(BookData("Stormglass", listOf("Mara Quill"), isbn("9780300000023"), source = LookupSource.MANUAL), setOf(me.id))
            app.library.dao.workByIsbn13("9780300000023")!!
        }
        // A next start of the app runs its backfills.
        app.onCreate()
        val genres = { runBlocking { app.library.genresOf(stormglass.id) }.map { it.genre } }
        // The backfill runs in the background, so the test polls every 100 ms for up to 30 s and
        // then asserts, which shows the empty list if the deadline passed.
        val until = System.currentTimeMillis() + 30_000
        while (genres().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(100)
        assertEquals(listOf(Genre.FANTASY), genres())
    }
}
