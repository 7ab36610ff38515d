/*
 * Compose tests under Robolectric for jobs on a single book and around it. start() first fills the
 * library through its API and only then launches MainActivity, so the first screen reads that
 * data. The helpers node, tap, confirm and field wait up to 30 seconds for a matching node and act
 * on the first match, or on the last match in confirm. Each test drives the screens and then polls
 * the library's flows with waitUntil until the expected state is stored. Before each test the
 * hosts property is reset, and after each test the launched activity is closed.
 */
package nl.zalvoto.spinebound

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.CopyStatus
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.WishResult
import nl.zalvoto.spinebound.shared.currentReading
import nl.zalvoto.spinebound.shared.openLoan
import nl.zalvoto.spinebound.shared.primarySeries
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The jobs on one book and around it, each started from [MainActivity] on a small
 * library: two readers (Ann on this phone, Ben), three books on two shelves, one of them lent out
 * and one in a series, and one wish.
 */
@RunWith(RobolectricTestRunner::class)
class BookJobsTest {
    /**
     * An empty rule, because the activity is launched by hand in start() only after the library
     * has been filled.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so it reads the application again on each use.
     */
    private val app: SpineboundApp get() = ApplicationProvider.getApplicationContext()
    private val library get() = app.library
    /**
     * Set in start(). Reading these before start() throws UninitializedPropertyAccessException.
     */
    private lateinit var ann: Member
    private lateinit var ben: Member
    /**
     * Stays null until start() launches the activity, so stop() only closes a scenario that
     * exists.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    /**
     * Every book is by Mara Quill and comes from a MANUAL source. Isbn.parse may return null,
     * which would leave the book without an ISBN.
     */
    private fun book(title: String, isbn: String, series: List<SeriesHint> = emptyList()) =
        BookData(title, listOf("Mara Quill"), Isbn.parse(isbn), series = series, source = LookupSource.MANUAL)

    /** The small library, then the app on its home screen. */
    private fun start() {
        runBlocking {
            ann = library.createMember("Ann", "#E8B45A")
            ben = library.createMember("Ben", "#AFC0FF")
            // Claims Ann as this phone's reader, so that actions on screen are done as Ann.
            app.sync.claim(ann.id)
            val study = library.createShelf("Study")
            val hall = library.createShelf("Hall")
            library.addBook(book("Tidewater", "9780300000016"), setOf(ann.id), study.id)
            // Owned by both readers, and the only book placed in a series at position 2.0.
            library.addBook(book("Stormglass", "9780300000023", listOf(SeriesHint("The Salt Roads", 2.0))), setOf(ann.id, ben.id), hall.id)
            // The cast throws a ClassCastException if the add returns any other result.
            val copper = library.addBook(book("Copper and Ash", "9780300000078"), setOf(ben.id), study.id) as AddResult.Added
            // A fixed lentOn keeps the loan's date the same on every run, and the loans overview
            // text is checked against it.
            library.lend(copper.copyId, "Carla", lentOn = 1_700_000_000_000)
            library.wish(book("Paper Moths", "9780300000054"), setOf(ben.id))
        }
        app.shelfMode.set(false)
        // The launch comes after the library is filled and the mode is set.
        activity = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Outside hosts point at a closed local port, as surefire sets them, whatever an earlier test left. */
    @Before
    fun closedHosts() {
        // Runs before each test, so a host left by an earlier class does not leak in.
        System.setProperty("spinebound.hosts", "http://127.0.0.1:9")
    }

    @After
    fun stop() {
        // Only closes a scenario that start() launched.
        activity?.close()
    }

    /**
     * Searches both the current copies and the archived ones, so a removed copy is still found.
     * first() throws if no title matches, which waitUntil treats as false.
     */
    private fun item(title: String): ShelfItem = runBlocking {
        (library.allCopies.first() + library.archived.first()).first { it.work.title == title }
    }

    /**
     * A clickable match must also be enabled, so a tap waits for buttons that load their state. A
     * non-clickable match needs only the text. The first match found is returned.
     */
    private fun node(text: String, clickable: Boolean = true): SemanticsNodeInteraction {
        val matcher = if (clickable) hasText(text) and hasClickAction() and isEnabled() else hasText(text)
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(matcher)[0]
    }

    /**
     * Scrolls before clicking, because off-screen nodes in a column may not receive the click.
     */
    private fun tap(text: String) = node(text).shown().performClick()

    /** Scrolled into view when it stands in a scrolling column. */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

    /** The confirming button of a dialog that repeats the label of the button that opened it. */
    private fun confirm(text: String) {
        node(text)
        // Clicks the last clickable node with this text in semantics order, which the helper takes
        // to be the dialog's button and not the one that opened it.
        rule.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.shown().performClick()
    }

    /**
     * Matches by content description only, with no enabled check, and clicks the first match.
     */
    private fun tapIcon(description: String) {
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(description))[0].performClick()
    }

    /**
     * The label may be either a field's label or its current text. The first node with that text
     * and a set-text action is the one typed into.
     */
    private fun field(label: String) = node(label, clickable = false).let {
        rule.onAllNodes(hasText(label) and hasSetTextAction())[0]
    }

    /** Types [text] into the field labelled [label], or holding [label] as its text. */
    private fun type(label: String, text: String) = field(label).shown().performTextReplacement(text)

    /** Waits for [check], which may read the library halfway through a change. */
    private fun waitUntil(check: () -> Boolean) = rule.waitUntil(30_000) { runCatching(check).getOrDefault(false) }

    /** The book's own screen, reached through the Books tab. */
    private fun openBook(title: String) {
        tap("Books")
        tap(title)
        // "This copy" shows only on the book's own screen, so seeing it confirms the screen
        // opened.
        node("This copy", clickable = false)
    }

    private fun menu(action: String) {
        // The overflow icon opens the book's menu, whose item is tapped next.
        tapIcon("More")
        tap(action)
    }

    @Test
    fun readingStatusRatingAndAPastRead() {
        start()
        openBook("Tidewater")
        val workId = item("Tidewater").work.id
        // Only Ann's readings, because she is this phone's reader.
        fun mine() = runBlocking { library.readings(workId).first().filter { it.memberId == ann.id } }

        tap("Reading")
        waitUntil { currentReading(mine())?.status == ReadingStatus.READING }
        tap("Rate")
        // Each tap adds a quarter, so three taps store ratingQuarters = 3.
        repeat(3) { tap("+¼") }
        tap("Done")
        waitUntil { currentReading(mine())?.ratingQuarters == 3 }
        tap("Add a past read")
        // Saved with the form's defaults, which store it as a READ entry.
        tap("Save")
        waitUntil { mine().count { it.status == ReadingStatus.READ } == 1 }
        // The current reading plus the past read make two readings.
        assertEquals(2, mine().size)
    }

    @Test
    fun aNoteIsAddedEditedAndDeleted() {
        start()
        openBook("Tidewater")
        val workId = item("Tidewater").work.id
        fun notes() = runBlocking { library.notes(workId, ann.id).first() }

        tap("Add note")
        type("Write a note", "Lent to me by Ben")
        tap("Save")
        waitUntil { notes().map { it.text } == listOf("Lent to me by Ben") }
        tap("Edit")
        // The field now holds the saved text, so it is found by that text and not by its
        // placeholder.
        type("Lent to me by Ben", "A gift from Ben")
        tap("Only me")
        tap("Save")
        // "Only me" is expected to store the note with PRIVATE visibility.
        waitUntil { notes().map { it.text to it.visibility.name } == listOf("A gift from Ben" to "PRIVATE") }
        tap("Edit")
        tap("Delete")
        // The dialog repeats "Delete", and confirm clicks its last matching button.
        confirm("Delete")
        waitUntil { notes().isEmpty() }
    }

    @Test
    fun titleAndPublisherAreEditedAndAnEmptyTitleIsRefused() {
        start()
        openBook("Tidewater")
        menu("Edit book details")
        type("Title", "")
        // Matched without the clickable filter, because a disabled button never satisfies the
        // enabled matcher.
        node("Save", clickable = false).assertIsNotEnabled()
        type("Title", "Tidewater Road")
        type("Publisher", "Gull Press")
        tap("Save")
        // The new title shows once the edit is saved.
        waitUntil { runBlocking { library.allCopies.first() }.any { it.work.title == "Tidewater Road" } }
        val edited = item("Tidewater Road")
        assertEquals("Gull Press", edited.work.publisher)
        node("This copy", clickable = false)
    }

    @Test
    fun aCoverIsTakenFromTheFindersTilesAndCropped() {
        // Its own server, stopped in finally, so the failing host stays within this test.
        val server = lookupServer()
        // Apple's image host is down: its covers fail on their own, the other sources' still show.
        server.failing += "is1-ssl.mzstatic.com"
        try {
            start()
            openBook("Tidewater")
            menu("Edit book details")
            tap("Find cover…")
            // A substring match, because each tile's description adds more words after this
            // phrase.
            val tile = hasContentDescription("Use this cover", substring = true)
            rule.waitUntil(30_000) { rule.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(tile)[0].performClick()
            tap("Adjust crop")
            tap("Use crop")
            // "Remove photo" shows once the crop is back in the editor with a photo set.
            node("Remove photo")
            tap("Save")
            waitUntil { item("Tidewater").work.coverHash != null }
            // The crop is stored as a cover file of its own, which the book now shows.
            assertTrue(app.covers.file(item("Tidewater").work.coverHash!!).exists())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aCopysFormatIsSet() {
        start()
        openBook("Tidewater")
        menu("Format…")
        // The last "Hardcover" is the option inside the format dialog.
        confirm("Hardcover")
        tap("Save")
        waitUntil { item("Tidewater").copy.format == BookFormat.HARDCOVER }
    }

    @Test
    fun genresTagsAndACollectionAreSetOnOneBook() {
        start()
        openBook("Stormglass")
        menu("Genres, tags & collections")
        tap("Fantasy")
        type("Add a tag", "sea stories")
        tap("Add")
        type("New collection", "Summer reads")
        tap("Create")
        // Waits for the new collection to be stored before Save closes the screen.
        waitUntil { runBlocking { library.collections.first() }.any { it.name == "Summer reads" } }
        tap("Save")
        node("This copy", clickable = false)
        // The labels are written off the main thread after the screen closes.
        waitUntil { item("Stormglass").let { it.collections.isNotEmpty() && runBlocking { library.genresOf(it.work.id) }.isNotEmpty() } }
        val book = item("Stormglass")
        assertEquals(listOf(Genre.FANTASY), runBlocking { library.genresOf(book.work.id) }.map { it.genre })
        assertEquals(listOf("sea stories"), book.tags.map { it.name })
        assertEquals(1, book.collections.size)
    }

    @Test
    fun shelvesAreCreatedRenamedReorderedAndDeletedAndACopyPutOnOne() {
        start()
        tapIcon("Settings")
        tap("Shelves")
        tap("Add a shelf")
        type("Name", "Attic")
        tap("Save")
        // Listed in creation order, with the new shelf last.
        waitUntil { runBlocking { library.shelves.first() }.map { it.name } == listOf("Study", "Hall", "Attic") }
        tapIcon("Rename Attic")
        type("Name", "Loft")
        tap("Save")
        waitUntil { runBlocking { library.shelves.first() }.any { it.name == "Loft" } }
        // Dragging a grip is beyond Robolectric's touch injection; the drop hands over the new order.
        runBlocking { library.reorderShelves(library.shelves.first().map { it.id }.let { listOf(it[0], it[2], it[1]) }) }
        waitUntil { runBlocking { library.shelves.first() }.map { it.name } == listOf("Study", "Loft", "Hall") }
        // The Hall row's rename icon opens its editor, and that editor holds Delete shelf.
        tapIcon("Rename Hall")
        tap("Delete shelf")
        waitUntil { runBlocking { library.shelves.first() }.map { it.name } == listOf("Study", "Loft") }
        // Stormglass stood on Hall, so deleting that shelf leaves its copy with no shelf.
        assertNull(item("Stormglass").copy.shelfId)

        openBook("Stormglass")
        menu("Set a shelf")
        tap("Loft")
        waitUntil { item("Stormglass").copy.shelfId == runBlocking { library.shelves.first() }.first { it.name == "Loft" }.id }
    }

    @Test
    fun twoRecordsOfOneBookAreMerged() {
        start()
        // Ben's record has a different ISBN and a title that differs only in spacing.
        runBlocking { library.addBook(book("Tide Water", "9780300000092"), setOf(ben.id)) }
        openBook("Tidewater")
        menu("Merge with…")
        // The last "Tide Water" node is the candidate in the merge picker.
        confirm("Tide Water")
        // The typed title differs in case and in surrounding spaces, and the merge is still
        // expected to be accepted.
        type("Type the title to confirm", " tide WATER ")
        tap("Merge")
        // After the merge both copies sit under "Tidewater", Ann's own and Ben's former "Tide
        // Water".
        waitUntil { runBlocking { library.allCopies.first() }.count { it.work.title == "Tidewater" } == 2 }
        assertTrue(runBlocking { library.allCopies.first() }.none { it.work.title == "Tide Water" })
    }

    @Test
    fun aCopyIsArchivedRestoredAndAnotherDeletedForGood() {
        start()
        openBook("Tidewater")
        menu("Remove from library…")
        tap("Given away")
        tap("Remove")
        // A removed copy has status REMOVED, and item() still finds it among the archived copies.
        waitUntil { item("Tidewater").copy.status == CopyStatus.REMOVED }
        tap("Books")
        tap("Browse")
        // The Archive row stands at the foot of the Browse list, below the genres.
        node("Genres", clickable = false)
        // Archive sits below the genres, so the list is scrolled to it before the tap.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Archive"))
        tap("Archive")
        tap("Restore")
        // Restoring sets the copy back to OWNED.
        waitUntil { item("Tidewater").copy.status == CopyStatus.OWNED }

        tap("Books")
        openBook("Stormglass")
        menu("Remove from library…")
        tap("Delete permanently")
        // Waits for the warning before tapping its Delete.
        node("The copy, the book's details, genres, tags and your notes are deleted. This can't be undone.", clickable = false)
        tap("Delete")
        waitUntil { runBlocking { library.allCopies.first() }.none { it.work.title == "Stormglass" } }
    }

    @Test
    fun aCopyIsLentItsDueDateChangedAndItIsReturned() {
        start()
        openBook("Tidewater")
        menu("Lend it out")
        type("Lent to", "Dora")
        // The button's label repeats the name typed above it.
        tap("Lend to Dora")
        // The book's screen again, with the loan's card, whose "Edit" comes next.
        node("LENT OUT", clickable = false)
        tap("Edit")
        tap("1 month")
        tap("Save")
        // Picking "1 month" is expected to give the open loan a due date.
        waitUntil { item("Tidewater").openLoan?.dueOn != null }
        tap("Mark returned")
        waitUntil { item("Tidewater").copy.status == CopyStatus.OWNED }
        // The returned loan stays in the copy's loans with Dora as its person.
        assertEquals(listOf("Dora"), item("Tidewater").loans.map { it.person })
    }

    @Test
    fun theLoansOverviewListsLentAndBorrowedCopies() {
        start()
        runBlocking {
            // Ann borrows Small Hours from Evi with the same lentOn as Carla's loan, so both rows
            // are expected to show the same date.
            library.borrow(book("Small Hours", "9780300000092"), setOf(ann.id), "Evi", 1_700_000_000_000, null, null)
        }
        // The home link counts one lent copy and one borrowed copy.
        tap("1 lent out · 1 borrowed")
        node("Copper and Ash", clickable = false)
        node("With Carla · since 14 Nov", clickable = false)
        // The Borrowed tab shows the count of borrowed copies in its label.
        tap("Borrowed · 1")
        node("Small Hours", clickable = false)
        node("From Evi · since 14 Nov", clickable = false)
    }

    @Test
    fun aWishIsMarkedBoughtAndAnotherRemoved() {
        start()
        // A second wish, this one for Ann, beside Ben's Paper Moths.
        runBlocking { library.wish(book("Small Hours", "9780300000092"), setOf(ann.id)) }
        tap("Wishlist")
        tap("Ann")
        tap("Mark as bought")
        tap("Add to shelf")
        node("This copy", clickable = false)
        // The copy bought from the wish ends up owned by Ann, the reader it was wished for.
        assertEquals(listOf("Ann"), item("Small Hours").owners.map { it.name })
        tap("Wishlist")
        // Only one wish is left after the purchase.
        tap("All 1")
        node("Paper Moths", clickable = false)
        tap("Remove")
        // The dialog repeats "Remove", and confirm clicks its button.
        confirm("Remove")
        waitUntil { runBlocking { library.wishes.first() }.isEmpty() }
    }

    @Test
    fun readersAreAddedRenamedMergedAndDeleted() {
        start()
        // The names in the order the members flow lists them.
        fun names() = runBlocking { library.members.first() }.map { it.name }
        tapIcon("Readers")
        tap("Add a reader")
        type("Name", "Cas")
        tap("Save")
        waitUntil { "Cas" in names() }
        tap("Cas")
        type("Name", "Cass")
        tap("Save")
        waitUntil { "Cass" in names() }
        tap("Cass")
        tap("Merge into…")
        // Ben is the reader that Cass is merged into.
        confirm("Ben")
        tap("Next")
        tap("Confirm merge")
        // The merge leaves only the two readers that start() created.
        waitUntil { names() == listOf("Ann", "Ben") }
        tap("Add a reader")
        type("Name", "Dee")
        tap("Save")
        waitUntil { "Dee" in names() }
        tap("Dee")
        tap("Delete reader")
        tap("Confirm delete")
        // Deleting Dee leaves the same two readers as before.
        waitUntil { names() == listOf("Ann", "Ben") }
    }

    @Test
    fun aBooksSeriesAndNumberAreSetThenRemoved() {
        start()
        openBook("Tidewater")
        menu("Series")
        type("Series name", "The Salt Roads")
        // The position is typed as "1" and is expected to be stored as 1.0.
        type("Position (e.g. 1 or 1.5)", "1")
        tap("Save")
        waitUntil { item("Tidewater").primarySeries?.entry?.position == 1.0 }
        assertEquals("The Salt Roads", item("Tidewater").primarySeries!!.series.name)
        // Removing clears the book's series entries.
        tap("Remove")
        waitUntil { item("Tidewater").series.isEmpty() }
    }
}


