package nl.zalvoto.spinebound

import android.content.Intent
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.SeriesHint
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every route of [Route] opened once from [MainActivity], the way a user reaches it, on a
 * small library: Ann (this phone's reader) and Ben, three books on two shelves, two of them in a
 * series and a box, one lent out, and one wish.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RoutesTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val lib get() = app.library
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Outside hosts point at a closed local port, whatever an earlier test left. */
    @Before
    fun closedHosts() {
        System.setProperty("spinebound.hosts", "http://127.0.0.1:9")
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun add(title: String, author: String, owners: Set<String>, shelf: String, series: SeriesHint? = null) = runBlocking {
        val data = BookData(title, listOf(author), null, series = listOfNotNull(series), source = LookupSource.MANUAL)
        (lib.addBook(data, owners, shelf) as AddResult.Added).copyId
    }

    private fun workOf(copyId: String) = runBlocking { lib.item(copyId).first()!!.work.id }

    /** The small library, then the app from [intent] (its launcher start when null). */
    private fun start(intent: Intent? = null) {
        val ann = reader("Ann")
        val ben = runBlocking { lib.createMember("Ben", readerColors[1]) }
        val living = runBlocking { lib.createShelf("Living room").id }
        val study = runBlocking { lib.createShelf("Study").id }
        val tide = add("Tidewater", "Mara Quill", setOf(ann.id), living, SeriesHint("The Salt Roads", 1.0))
        val lantern = add("Lanternfall", "Mara Quill", setOf(ann.id, ben.id), living, SeriesHint("The Salt Roads", 3.0))
        val orchard = add("Quiet Orchard", "Elin Barrow", setOf(ben.id), study)
        runBlocking {
            lib.lend(orchard, "Cleo", todayUtc())
            lib.wish(BookData("Copper and Ash", listOf("Tomas Reyes"), null, source = LookupSource.MANUAL), setOf(ann.id))
            lib.setGenres(setOf(workOf(tide), workOf(lantern)), listOf(Genre.FANTASY))
            lib.addTags(setOf(workOf(orchard)), listOf("cozy"))
            lib.addToCollection(lib.createCollection("Sea stories").id, listOf(workOf(tide)))
            lib.createBoxFromCopies("Salt box", setOf(tide, lantern))
        }
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    private fun has(text: String, substring: Boolean) = hasText(text, substring, ignoreCase = true)

    /** Waits until [text] shows, in any case, scrolling a lazy list to it once it is there; prints the screen if it never does. */
    private fun shows(text: String, substring: Boolean = false) = try {
        rule.waitUntil(30_000) {
            rule.onAllNodes(has(text, substring)).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(has(text, substring)) }.isSuccess
        }
    } catch (e: Throwable) {
        println(rule.onAllNodes(isRoot())[0].printToString())
        throw e
    }

    private fun showsIcon(description: String) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps [text]: a clickable node holding it through its click action, so a row that moves while the
     * screen's lists load is still the one tapped; else the first node holding it.
     */
    private fun tap(text: String, substring: Boolean = false) {
        shows(text, substring)
        val clickable = rule.onAllNodes(has(text, substring) and hasClickAction())
        if (clickable.fetchSemanticsNodes().isNotEmpty()) {
            clickable.onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        } else {
            rule.onAllNodes(has(text, substring)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        }
        rule.waitForIdle()
    }

    private fun tapIcon(description: String) {
        showsIcon(description)
        rule.onAllNodes(hasContentDescription(description)).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        shows(label)
        rule.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextInput(text)
    }

    /**
     * The system back, as the activity hears it. Espresso's pressBack waits for a window with focus, which
     * Robolectric hands back late after a menu's popup closes ("RootViewWithoutFocus").
     */
    private fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Runs [block] with the outside hosts pointed at the lookup stand-in, whose catalogue also holds a box set. */
    private fun withLookup(block: () -> Unit) {
        val server = lookupServer()
        try { block() } finally { server.stop() }
    }

    /** Shelf, ShelfOpen, Books, Box, Browse, Genre, Tag, Collection, Shelves, Archive, Wishlist, Work, Stats. */
    @Test
    fun tabsAndLibraryViews() {
        start()
        // The shelf tab opens on the bookcase while shelves exist; a shelf's name opens it.
        shows("Living room")
        tap("Study")
        showsIcon("Back")
        shows("1")
        back()
        tap("Books")
        tap("List")
        tap("Salt box")
        shows("Box set · 2 books")
        shows("Lanternfall")
        back()
        tap("Browse")
        tap("Fantasy")
        shows("2 books")
        shows("Tidewater")
        back()
        tap("#cozy 1")
        shows("Quiet Orchard")
        back()
        tap("Sea stories")
        shows("1 book", substring = true)
        shows("Tidewater")
        back()
        tap("Shelves")
        shows("Add a shelf")
        shows("Living room")
        back()
        tap("Archive")
        shows("Removed books")
        shows("Nothing removed.")
        tap("Wishlist")
        tap("Copper and Ash")
        shows("On the wishlist · wanted by Ann")
        tap("Stats")
        shows("This year")
        // Neither reader has read any of the three books on the shelf.
        shows("0 of 3 · 0%")
    }

    /** Book, Series, EditBook, BookLabels, Lend. */
    @Test
    fun oneBookAndItsScreens() {
        start()
        tap("Books")
        tap("List")
        tap("Tidewater")
        shows("This copy")
        shows("Living room")
        tap("The Salt Roads", substring = true)
        shows("missing 2", substring = true)
        back()
        tapIcon("More")
        tap("Edit book details")
        shows("Tidewater")
        shows("Save")
        back()
        tapIcon("More")
        tap("Genres, tags & collections")
        shows("Up to three.")
        shows("Sea stories")
        back()
        tapIcon("More")
        tap("Lend it out")
        shows("Lent to")
        shows("Back by")
    }

    /** Home's links: Loans, Activity, Readers, Settings and Import from it, Search, and Online from a hit. */
    @Test
    fun homeAndHouseholdScreens() = withLookup {
        start()
        tap("Overview")
        shows("Your shelf holds")
        shows("3")
        tap("1 lent out", substring = true)
        shows("Loans")
        shows("Quiet Orchard")
        shows("With Cleo", substring = true)
        back()
        tap("Recent activity")
        shows("added Tidewater", substring = true)
        back()
        tapIcon("Readers")
        shows("Readers")
        shows("Ben")
        back()
        tapIcon("Settings")
        shows("Names, colours, merge duplicates")
        tap("Bookshelf export")
        shows("Import")
        shows("Bookshelf export: books, owners and tags")
        back()
        back()
        tapIcon("Search")
        type("Title, author, series or ISBN", "Stormglass")
        tap("Search online for", substring = true)
        tap("Mara Quill", substring = true)
        shows("Not on your shelf")
        shows("Add to library")
    }

    /** Shared and Find from a shared link, then Scan, Add and BoxSet from the scan button. */
    @Test
    fun shareThenScanAndAdd() = withLookup {
        // CameraX as the merged manifest registers it on a phone; without the permission no camera opens.
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
        start(
            Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://books.example/tidewater"),
        )
        shows("Couldn't recognise a book in this link")
        type("Title", "Tidewater")
        tap("Search")
        shows("Books on your shelf")
        shows("Mara Quill · The Salt Roads 1", substring = true)
        tapIcon("Scan a book")
        shows("Summon a book")
        tap("Enter ISBN")
        type("ISBN / BNB number / barcode", "9780300000108")
        tap("Look up")
        tap("Add as separate books")
        shows("Box set")
        shows("Series name")
    }
}
