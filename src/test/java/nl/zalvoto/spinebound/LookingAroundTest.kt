package nl.zalvoto.spinebound

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.Medium
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.Shelf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Looking around a small library from MainActivity: two readers, books on two shelves, a
 * series with a gap, an ebook, a collection, a box, a loan, a wish, genres, a tag and reading events,
 * all written through the app's own library before the activity starts. Ann is this phone's reader.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LookingAroundTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SpineboundApp>()
    private val lib get() = app.library
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var ann: Member
    private lateinit var ben: Member
    private lateinit var study: Shelf

    /** Copy ids by title. */
    private lateinit var copies: Map<String, String>

    @After
    fun close() {
        scenario?.close()
    }

    private fun book(title: String, author: String, series: String? = null, position: Double? = null) =
        BookData(title, listOf(author), null, series = listOfNotNull(series?.let { SeriesHint(it, position) }), source = LookupSource.MANUAL)

    private fun add(data: BookData, owners: Set<String>, shelf: String?, format: BookFormat? = null) =
        runBlocking { (lib.addBook(data, owners, shelf, format = format) as AddResult.Added).copyId }

    private fun work(title: String) = runBlocking { lib.item(copies.getValue(title)).first()!!.work.id }

    private fun copy(title: String) = runBlocking { lib.item(copies.getValue(title)).first()!!.copy }

    private fun seed() = runBlocking {
        ann = lib.createMember("Ann", readerColors[0])
        ben = lib.createMember("Ben", readerColors[1])
        app.sync.claim(ann.id)
        val living = lib.createShelf("Living room")
        study = lib.createShelf("Study")
        copies = mapOf(
            "Tidewater" to add(book("Tidewater", "Mara Quill", "The Salt Roads", 1.0), setOf(ann.id), living.id),
            "Lanternfall" to add(book("Lanternfall", "Mara Quill", "The Salt Roads", 3.0), setOf(ann.id, ben.id), living.id),
            "Quiet Orchard" to add(book("Quiet Orchard", "Elin Barrow"), setOf(ben.id), study.id),
            "Paper Moths" to add(book("Paper Moths", "Elin Barrow"), setOf(ben.id), study.id),
            "Small Hours" to add(book("Small Hours", "Ada Linde"), setOf(ann.id), null, BookFormat.EBOOK),
        )
        lib.setStatus(ann.id, work("Tidewater"), ReadingStatus.READ)
        lib.setStatus(ben.id, work("Quiet Orchard"), ReadingStatus.READING)
        lib.lend(copies.getValue("Paper Moths"), "Cleo", todayUtc())
        lib.wish(book("Copper and Ash", "Tomas Reyes"), setOf(ann.id))
        lib.setGenres(setOf(work("Tidewater"), work("Lanternfall")), listOf(Genre.FANTASY))
        lib.addTags(setOf(work("Quiet Orchard")), listOf("cozy"))
        lib.addToCollection(lib.createCollection("Sea stories").id, listOf(work("Tidewater")))
        lib.createBoxFromCopies("Orchard box", setOf(copies.getValue("Quiet Orchard"), copies.getValue("Paper Moths")))
    }

    private fun launch(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(30_000) {
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String, substring: Boolean = false) = waitFor(hasText(text, substring = substring, ignoreCase = true))

    private fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        rule.onAllNodes(hasText(text, substring = substring)).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun gone(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /** The shelf tab opens on the bookcase while shelves exist; this switches to the overview. */
    private fun overview() = click("Overview")

    /** The overview counts what the home-count setting picks, and a format chip lists that format. */
    @Test
    fun homeCountsWhatTheSettingPicks() {
        seed()
        app.homeCount.set(setOf(Medium.PHYSICAL))
        launch()
        overview()
        waitForText("YOUR BOOKCASE HOLDS")
        waitForText("4")
        waitForText("physical books")
        // Every format counted: the ebook joins the count, and its chip opens the books in it.
        app.homeCount.set(Medium.entries.toSet())
        waitForText("5")
        click("1 ebook")
        waitForText("Small Hours")
        assertTrue(gone("Tidewater"))
    }

    /** Spines stand per shelf, and a drag takes a copy to the other shelf. */
    @Test
    fun bookcaseDragMovesACopy() {
        seed()
        launch()
        val tide = copies.getValue("Tidewater")
        val orchard = copies.getValue("Quiet Orchard")
        waitFor(hasTestTag("spine:$tide"))
        rule.onNodeWithTag("spine:$orchard").assertExists()
        // The ebook doesn't stand on a shelf.
        rule.onAllNodes(hasContentDescription("Small Hours", substring = true)).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        val from = rule.onNodeWithTag("spine:$tide").fetchSemanticsNode().boundsInRoot.center
        val to = rule.onNodeWithTag("spine:$orchard").fetchSemanticsNode().boundsInRoot.center
        rule.onNodeWithTag("spine:$tide").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveBy(Offset(0f, (to.y - from.y) / 2))
            moveBy(Offset(to.x - from.x + 2f, (to.y - from.y) / 2))
            up()
        }
        rule.waitUntil(30_000) { copy("Tidewater").shelfId == study.id }
        waitForText("Moved to Study")
        // A shelf's name opens it: now three books stand in the study, their spines titled.
        click("Study")
        waitForText("3")
        waitFor(hasText("Tidewater", substring = true) and hasAnyAncestor(hasTestTag("open")))
        rule.onNodeWithContentDescription("Back").assertExists()
    }

    /** The Books list filters by the reader the books belong to, and sorts by title. */
    @Test
    fun booksListFiltersByReaderAndSorts() {
        seed()
        launch()
        click("Books")
        click("List")
        click("Filter")
        waitForText("Belongs to")
        click("Ben")
        Espresso.pressBack()
        rule.waitForIdle()
        waitForText("Owner Ben", substring = true)
        waitForText("Lanternfall")
        assertTrue(gone("Tidewater"))
        click("Title")
        // Title order with letter headers: Lanternfall (L), then the box of Paper Moths and Quiet Orchard (P).
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Lanternfall") < top("Paper Moths"))
        assertTrue(top("Paper Moths") < top("Quiet Orchard"))
        waitForText("L")
        // The filter is still there after a book was opened from the list.
        click("Lanternfall")
        Espresso.pressBack()
        waitForText("Owner Ben", substring = true)
        assertTrue(gone("Tidewater"))
    }

    /** Two selected books go onto a shelf in one step. */
    @Test
    fun selectTwoBooksAndShelveThem() {
        seed()
        launch()
        click("Books")
        click("List")
        click("Select")
        click("Tidewater")
        click("Lanternfall")
        click("Organise")
        click("Move to shelf")
        click("Study")
        click("Move 2 books")
        rule.waitUntil(30_000) { copy("Tidewater").shelfId == study.id && copy("Lanternfall").shelfId == study.id }
    }

    /** Search finds a book on the shelf as you type, then one online through the lookup stand-in. */
    @Test
    fun searchFindsLocalThenOnline() {
        val server = lookupServer()
        try {
            seed()
            launch()
            overview()
            waitFor(hasContentDescription("Search"))
            rule.onNodeWithContentDescription("Search").performClick()
            waitForText("Title, author, series or ISBN")
            rule.onNode(hasText("Title, author, series or ISBN")).performTextInput("Tidewater")
            waitForText("Books on your shelf")
            // The row of the book on the shelf, with its series place and format.
            waitForText("Mara Quill · The Salt Roads 1 · Paperback", substring = true)
            // Not on the shelf: the stand-in's catalogue has it.
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput("Stormglass")
            waitForText("Nothing on your shelf matches", substring = true)
            click("Search online for", substring = true)
            waitForText("Mara Quill", substring = true)
        } finally {
            server.stop()
        }
    }

    /** Browse a genre, then a tag. */
    @Test
    fun browseAGenreAndATag() {
        seed()
        runBlocking { lib.addTags(setOf(work("Tidewater")), listOf("sea")) }
        launch()
        click("Books")
        click("Browse")
        click("Fantasy")
        waitForText("2 books")
        waitForText("Lanternfall")
        assertTrue(gone("Quiet Orchard"))
        // A sub-tag chip narrows the genre to its books, and a second tap widens it again.
        click("sea 1")
        waitForText("1 book")
        click("sea 1")
        waitForText("2 books")
        Espresso.pressBack()
        click("#cozy 1")
        waitForText("Quiet Orchard")
        assertTrue(gone("Tidewater"))
    }

    /** A collection shows its books, and a selected book is added to it. */
    @Test
    fun collectionShowsItsBooksAndTakesOneMore() {
        seed()
        launch()
        click("Books")
        click("List")
        click("Select")
        click("Lanternfall")
        click("Organise")
        click("Add to collection")
        click("Sea stories")
        click("Add 1 book")
        click("Collections")
        click("Sea stories", substring = true)
        waitForText("2 books", substring = true)
        waitForText("Tidewater")
        waitForText("Lanternfall")
    }

    /** A series shows its progress and its gap, and the gap can be wished. */
    @Test
    fun seriesShowsItsGapAndWishesIt() {
        seed()
        launch()
        click("Books")
        click("Series")
        click("The Salt Roads")
        waitForText("missing 2", substring = true)
        click("Wishlist")
        waitForText("On your wishlist")
        val series = runBlocking { lib.series.first().single { it.name == "The Salt Roads" } }
        assertEquals(listOf(2.0), runBlocking { lib.wishedPositions(series.id).first() })
    }

    /** An online hit's screen offers to add it; a wished work's screen shows who wants it. */
    @Test
    fun wishedWorkAndOnlineHitScreens() {
        val server = lookupServer()
        try {
            seed()
            launch()
            overview()
            waitFor(hasContentDescription("Search"))
            rule.onNodeWithContentDescription("Search").performClick()
            waitForText("Title, author, series or ISBN")
            rule.onNode(hasText("Title, author, series or ISBN")).performTextInput("Stormglass")
            click("Search online for", substring = true)
            click("Mara Quill", substring = true)
            waitForText("Not on your shelf")
            waitForText("Add to wishlist")
            waitForText("Add to library")
            click("Wishlist")
            click("Copper and Ash")
            waitForText("On the wishlist · wanted by Ann")
            waitForText("Mark as bought")
        } finally {
            server.stop()
        }
    }

    /** A book's own screen shows its copy, its owners and Ann's reading; an owner is added there. */
    @Test
    fun bookScreenShowsCopyOwnersAndReading() {
        seed()
        launch()
        click("Books")
        click("List")
        click("Tidewater")
        waitForText("This copy")
        waitForText("Living room")
        waitForText("Belongs to")
        waitForText("Read again")
        // Ben's chip under "Belongs to" (the first is the reader picker) makes him an owner too.
        rule.onAllNodes(hasText("Ben"))[1].performClick()
        rule.waitUntil(30_000) { runBlocking { lib.item(copies.getValue("Tidewater")).first()!!.owners.any { it.id == ben.id } } }
    }

    /** A box opens from the list and shows its books; one can be taken out. */
    @Test
    fun boxViewShowsItsBooks() {
        seed()
        launch()
        click("Books")
        click("List")
        click("Orchard box")
        waitForText("Box set · 2 books")
        waitForText("Quiet Orchard")
        waitFor(hasContentDescription("Take Paper Moths out of the box"))
        rule.onNodeWithContentDescription("Take Paper Moths out of the box").performClick()
        rule.waitUntil(30_000) { copy("Paper Moths").boxSetId == null }
        assertNull(copy("Paper Moths").boxSetId)
    }

    /** The activity log lists the adds. */
    @Test
    fun activityListsTheAdds() {
        seed()
        launch()
        overview()
        click("Recent activity")
        waitForText("added Lanternfall", substring = true)
        waitForText("finished Tidewater", substring = true)
    }

    /** Stats count a reader's reads this year. */
    @Test
    fun statsCountReadsThisYear() {
        seed()
        launch()
        click("Stats")
        // Ann finished one book this year, Ben none.
        waitForText("book read")
        waitForText("books read")
        waitForText("This year")
    }

    /**
     * A shared link opens the share screen. ShareLink's patterns are blank in the sources, so
     * no ISBN or title is read from the link; the screen asks for the title, and the search that
     * follows finds the book.
     */
    @Test
    fun sharedLinkLeadsToTheBook() {
        seed()
        launch(
            Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://books.example/tidewater"),
        )
        waitForText("Couldn't recognise a book in this link")
        rule.onNode(hasText("Title")).performTextInput("Tidewater")
        click("Search")
        waitForText("Books on your shelf")
        waitForText("Mara Quill · The Salt Roads 1 · Paperback", substring = true)
    }
}
