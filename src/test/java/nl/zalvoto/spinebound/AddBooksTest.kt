/*
 * Compose tests under Robolectric that drive MainActivity through each way of adding a book:
 * typing a name, scanning, entering an ISBN, typing details by hand, borrowing, completing a
 * placeholder and splitting or grouping box sets. start() makes Ann the reader. openScanner() then
 * waits until the scan screen has Ann as the owner. scan() passes a barcode straight to the
 * screen's own ML Kit consumer, so no camera frame is needed. Each test then reads the library's
 * flows with runBlocking to check what was stored. The companion starts one LookupServer for the
 * whole class and stops it once every test has run.
 */
package nl.zalvoto.spinebound

import android.Manifest
import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.util.Consumer
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.interfaces.Detector
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.stubs.LookupServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Adding books from the app's start, against the lookup stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AddBooksTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so it reads the application again on each use rather than holding one
     * instance.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SpineboundApp
    private val library get() = app.library

    /** The camera and ML Kit as the merged manifest registers them on a phone. */
    @Before
    fun devices() {
        // runCatching ignores any failure here, such as CameraX refusing a second configuration in
        // the same process after an earlier test.
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
        // Registers the common, vision and barcode components, so that the scan screen can build
        // its barcode detector under Robolectric.
        MlKitContext.initializeIfNeeded(app, listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar()))
        // The permission is granted up front so that the scan screen binds the camera and creates
        // its PreviewView without showing a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /** First run: the reader "Ann" starts the shelf. */
    private fun start() {
        // The setup screen shows only after the library reports that there is no reader yet, so
        // the field is awaited instead of being used at once.
        until { shows("Your name") }
        type("Your name", "Ann")
        rule.onNodeWithText("Start my shelf").performClick()
        // The scan button has an icon and no text, so it is matched by its content description.
        until { shows("Scan a book", description = true) }
    }

    /**
     * Counts the fetched nodes instead of asserting that one exists, so the check returns false
     * while the node is missing and can be polled inside until.
     */
    private fun shows(text: String, description: Boolean = false) =
        (if (description) rule.onAllNodes(hasContentDescription(text)) else rule.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = until { shows(text) }

    /**
     * Polls for up to 30 seconds. On any failure it prints the semantics tree under the first root
     * and then rethrows, so a timeout shows what the screen held.
     */
    private fun until(condition: () -> Boolean) = try { rule.waitUntil(30_000, condition) } catch (e: Throwable) {
        println("TREE " + rule.onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString()); throw e
    }

    /** Clicks [text] once it shows enabled: a button waits for the owners that the screen loads. */
    private fun click(text: String) = until { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        .let { rule.onNodeWithText(text).shown().performClick() }

    /**
     * The matcher needs both the label and a set-text action, so a heading or button with the same
     * words is not typed into. performTextInput adds to the text the field already holds.
     */
    private fun type(label: String, text: String) = (hasText(label) and hasSetTextAction()).let { field ->
        until { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(field).shown().performTextInput(text)
    }

    /** Scrolled into view where it sits in a scrolling column. */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

    /**
     * Only valid after start(). The !! throws if no local member has been stored yet.
     */
    private fun me() = runBlocking { library.localMember.first()!! }

    /**
     * Returns null while no copy with this ISBN is on the shelf, which the until loops poll for.
     */
    private fun copyOf(isbn13: String) = runBlocking { library.copyOnShelf(isbn13) }

    /** The copies on the shelf or borrowed, by their work's title. */
    private fun copies() = runBlocking { library.allCopies.first().associateBy { it.work.title } }

    /** Hands [raw] to the scan screen as one camera frame's barcode, as the ML Kit analyzer reports it. */
    private fun scan(raw: String) = rule.waitForIdle().also { rule.runOnUiThread {
        // Waits for idle first so the scan screen is composed. The PreviewView is found by walking
        // the decor view, and single() throws unless exactly one exists.
        val preview = views(rule.activity.window.decorView).filterIsInstance<PreviewView>().single()
        // Reads the analyzer that the scan screen gave to CameraController through a private
        // field, so the test feeds results to the screen's own consumer.
        val analyzer = CameraController::class.java.getDeclaredField("mAnalysisAnalyzer")
            .apply { isAccessible = true }.get(preview.controller) as MlKitAnalyzer
        // Reads a private field of that analyzer by its name.
        fun field(name: String) = MlKitAnalyzer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(analyzer)
        // The analyzer must hold exactly one detector, because the Result map is keyed by it.
        val detector = (field("detectors") as List<*>).single() as Detector<*>
        // A dynamic proxy implements BarcodeSource. Both the raw and the display value return raw,
        // the format is EAN-13, the type is ISBN and there are no corner points. Every other
        // method returns null.
        val source = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
            when (method.name) {
                "getRawValue", "getDisplayValue" -> raw
                "getFormat" -> Barcode.FORMAT_EAN_13
                "getValueType" -> Barcode.TYPE_ISBN
                "getCornerPoints" -> emptyArray<Point>()
                else -> null
            }
        } as BarcodeSource
        // Calls the consumer with a result that maps the detector to one Barcode, the same shape a
        // camera frame would produce.
        @Suppress("UNCHECKED_CAST")
        (field("consumer") as Consumer<MlKitAnalyzer.Result>).accept(MlKitAnalyzer.Result(mapOf(detector to listOf(Barcode(source)))))
    } }

    /**
     * Depth-first, with each view listed before its children, so every view under the decor view
     * is searched.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Every scanning test starts here, from a first run straight to the scan screen.
     */
    private fun openScanner() {
        start()
        rule.onNodeWithContentDescription("Scan a book").performClick()
        // The scan screen's sheet shows this heading once it has opened.
        waitFor("Summon a book")
        // A scan is refused until the screen has loaded this phone's reader as the owner.
        until { rule.onAllNodes(hasContentDescription("Owned by Ann") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Single scan shows the book's details and waits for Add to shelf before it stores the copy.
     */
    @Test
    fun scanOneBookOntoTheShelf() {
        openScanner()
        click("Single scan")
        scan("9780300000016")
        waitFor("Tidewater")
        click("Add to shelf")
        until { copyOf("9780300000016") != null }
        // The session counter reads 1 once the single scan has been added.
        waitFor("Scanned this session · 1")
    }

    @Test
    fun bulkScanTwoAndUndoOne() {
        // Without choosing Single scan, each scan is added and counted in the session list without
        // a confirming step.
        openScanner()
        scan("9780300000016")
        waitFor("Scanned this session · 1")
        scan("9780300000023")
        // Waits for two Undo buttons, one per scanned row, and not just for the counter.
        until { shows("Scanned this session · 2") && rule.onAllNodesWithText("Undo").fetchSemanticsNodes().size == 2 }
        // The sheet is scrolled to its end, where the session list sits above "Enter ISBN".
        rule.onNodeWithText("Enter ISBN").shown()
        // Picks the Undo whose row contains "Stormglass", so only the second ISBN's copy is
        // expected to go while the first stays.
        rule.onNode(hasText("Undo") and hasAnyAncestor(hasText("Stormglass", substring = true))).shown().performClick()
        until { copyOf("9780300000023") == null }
        assertNotNull(copyOf("9780300000016"))
    }

    @Test
    fun enterIsbnOnceOwnedThenAdd() {
        openScanner()
        // Owned before the lookup, so that looking up the same ISBN reports it as already on the
        // shelf.
        val owned = BookData("Stormglass", listOf("Mara Quill"), Isbn.parse("9780300000023"), openLibraryId = "OL2M", source = LookupSource.OPEN_LIBRARY)
        // me() needs the reader that openScanner() created through start().
        runBlocking { library.addBook(owned, setOf(me().id)) }
        click("Enter ISBN")
        type("ISBN / BNB number / barcode", "9780300000023")
        click("Look up")
        waitFor("Already on your shelf")
        click("Add another")
        // Entered with hyphens. The later check for the plain 13-digit ISBN expects the hyphens to
        // be ignored.
        type("ISBN / BNB number / barcode", "978-0-300-00001-6")
        click("Look up")
        waitFor("Found via Open Library")
        click("Add to shelf")
        until { copyOf("9780300000016") != null }
    }

    @Test
    fun aBookOnlyGoogleBooksKnowsIsFoundThere() {
        openScanner()
        click("Enter ISBN")
        type("ISBN / BNB number / barcode", "9780300000054")
        click("Look up")
        waitFor("Found via Google Books")
        click("Add to shelf")
        until { copyOf("9780300000054") != null }
    }

    @Test
    fun addByHandNeedsATitle() {
        openScanner()
        click("Add manually")
        waitFor("Add to shelf")
        // Add to shelf stays disabled until a title has been typed.
        rule.onNodeWithText("Add to shelf").shown().assertIsNotEnabled()
        type("Title", "The Lamplighter's Almanac")
        type("Author(s), comma separated", "Iris Fenn")
        type("Series", "Lamplight")
        // The position is typed as "2" and is expected to be stored as 2.0.
        type("Series position", "2")
        click("Add to shelf")
        until { "The Lamplighter's Almanac" in copies() }
        val added = copies().getValue("The Lamplighter's Almanac")
        assertEquals(listOf("Iris Fenn"), added.work.authors)
        assertEquals(listOf("Lamplight" to 2.0), added.series.map { it.series.name to it.entry.position })
    }

    @Test
    fun linkAHandAddedBookToItsOnlineMatch() {
        openScanner()
        // A hand-added book without an ISBN, whose title matches what the lookup returns for
        // 9780300000016.
        runBlocking { library.addBook(BookData("Tidewater", listOf("Mara Quill"), null, source = LookupSource.MANUAL), setOf(me().id)) }
        click("Enter ISBN")
        type("ISBN / BNB number / barcode", "9780300000016")
        click("Look up")
        waitFor("This looks like \"Tidewater\" you added by hand")
        click("Link")
        // Linking puts the looked-up ISBN on the existing work instead of adding a second copy.
        until { copies()["Tidewater"]?.work?.isbn13 == "9780300000016" }
        // Linked, not added: still one copy, now carrying the ISBN and its Open Library id.
        assertEquals(1, copies().size)
        assertNotNull(copies().getValue("Tidewater").work.openLibraryId)
    }

    @Test
    fun addABorrowedBookWithLenderAndDue() {
        // Only start() is called here, because borrowing is reached through Loans and not through
        // the scanner.
        start()
        // Home links to Loans once a loan is open.
        runBlocking {
            // One copy is added and lent out so that a loan is open and the home screen shows the
            // "1 lent out" link.
            library.addBook(BookData("Stormglass", listOf("Mara Quill"), Isbn.parse("9780300000023"), source = LookupSource.OPEN_LIBRARY), setOf(me().id))
            library.lend(copyOf("9780300000023")!!, "Cy", System.currentTimeMillis())
        }
        until { shows("1 lent out") }
        click("1 lent out")
        // Opens the Borrowed tab, which is empty so far.
        click("Borrowed · 0")
        click("Add a borrowed book")
        type("ISBN / BNB number / barcode", "9780300000030")
        click("Look up")
        waitFor("Lanternfall")
        type("Borrowed from", "Bo")
        // "2 weeks" is checked as exactly 14 days in milliseconds after lentOn: 14 × 86,400,000 =
        // 1,209,600,000.
        click("2 weeks")
        click("Add as borrowed")
        until { "Lanternfall" in copies() }
        val loan = copies().getValue("Lanternfall").loans.single()
        assertEquals("Bo" to 14L * 86_400_000, loan.person to loan.dueOn!! - loan.lentOn)
    }

    @Test
    fun completeAPlaceholderByIsbn() {
        start()
        // Isbn.parse must succeed here, because !! throws on null.
        runBlocking { library.addPlaceholder(Isbn.parse("9780306406157")!!, setOf(me().id)) }
        // Matching on a click action picks the Books tab over any other text that reads "Books".
        rule.onNode(hasText("Books") and hasClickAction()).performClick()
        click("ISBN 9780306406157")
        waitFor("Needs details")
        // The placeholder's own ISBN is not in the catalogue; the right one completes it.
        click("Look up again")
        waitFor("Still not found online. Enter the details yourself, or try again later.")
        type("ISBN", "9780300000047")
        click("Use this ISBN")
        // The keys must equal exactly this set. The placeholder itself became "Quiet Orchard" and
        // no extra copy was left behind.
        until { copies().keys == setOf("Quiet Orchard") }
        assertEquals(false, copies().getValue("Quiet Orchard").work.needsDetails)
    }

    /** Looks up the three-book box set, asks to split it and adds its volumes, typed, as a box of 3. */
    private fun splitTheBoxSet() {
        // Shared by both box-set tests. This ISBN looks up as a three-book box set.
        click("Enter ISBN")
        type("ISBN / BNB number / barcode", "9780300000108")
        click("Look up")
        waitFor("Add as separate books")
        click("Add as separate books")
        waitFor("Box set")
        // Waits until the third volume's row ("#3") is composed before any field is filled.
        until { shows("#3") }
        // Nothing lists this box's books, so the series and the three titles are typed.
        rule.onNode(hasText("Series name") and hasSetTextAction()).performTextClearance()
        // Typed after the clearing step, so the field ends up holding only this series name.
        type("Series name", "The Salt Roads")
        // An empty title field shows the placeholder "Title", so the first such field is the next empty one.
        listOf("Tidewater", "Stormglass", "Lanternfall").forEach { title ->
            rule.onAllNodes(hasText("Title") and hasSetTextAction())[0].shown().performTextInput(title)
        }
        // The button's label counts the books to add and the size of the box.
        click("Add 3 books, box 3")
    }

    @Test
    fun splitABoxSetIntoItsVolumes() {
        openScanner()
        splitTheBoxSet()
        // Polls until all three volumes are stored as copies.
        until { copies().keys.containsAll(listOf("Tidewater", "Stormglass", "Lanternfall")) }
        val box = runBlocking { library.boxSets.first().single() }
        // The copy titled as the box set itself is left out. Each remaining copy must carry the id
        // of the single stored box set.
        assertEquals(setOf(box.id), copies().filterKeys { it != "The Salt Roads Box Set: Books 1-3" }.values.map { it.copy.boxSetId }.toSet())
    }

    @Test
    fun aVolumeAlreadyOnTheShelfJoinsTheSplitBox() {
        openScanner()
        // Stormglass is owned beforehand without an ISBN, so the split finds one volume already on
        // the shelf.
        runBlocking { library.addBook(BookData("Stormglass", listOf("Mara Quill"), null, source = LookupSource.MANUAL), setOf(me().id)) }
        splitTheBoxSet()
        waitFor("Already on your shelf")
        // With one volume already owned, the button counts 2 books while the box still holds 3.
        click("Add 2 books, box 3")
        until { copies().keys.containsAll(listOf("Tidewater", "Lanternfall")) }
        // The owned Stormglass joins the box and is not duplicated, so exactly one copy with that
        // title remains.
        assertEquals(1, runBlocking { library.allCopies.first() }.count { it.work.title == "Stormglass" })
    }

    @Test
    fun groupTwoCopiesIntoABoxAndTakeOneOut() {
        start()
        runBlocking {
            // Both copies are stored directly, so the test begins at the Books tab with no lookup
            // involved.
            listOf("9780300000016" to "Tidewater", "9780300000023" to "Stormglass").forEach { (isbn, title) ->
                library.addBook(BookData(title, listOf("Mara Quill"), Isbn.parse(isbn), source = LookupSource.OPEN_LIBRARY), setOf(me().id))
            }
        }
        rule.onNode(hasText("Books") and hasClickAction()).performClick()
        waitFor("Stormglass")
        // Select mode lets the next two clicks mark both books for one Organise action.
        click("Select")
        click("Tidewater")
        click("Stormglass")
        click("Organise")
        click("Group as box set…")
        type("Box title", "The Salt Roads")
        click("Group 2 books")
        // Both copies must share one box id that is not null. The size check holds because only
        // these two copies exist.
        until { copies().values.map { it.copy.boxSetId }.let { it.size == 2 && it.distinct().size == 1 && it[0] != null } }
        val box = copies().getValue("Tidewater").copy.boxSetId
        // The list view frames a box's books under its title, which opens the box.
        until { !shows("Box title") }
        click("List")
        click("The Salt Roads")
        until { shows("Take Tidewater out of the box", description = true) }
        // Scrolled first, because the box's books may sit below the fold.
        rule.onNodeWithContentDescription("Take Tidewater out of the box").shown().performClick()
        until { copies().getValue("Tidewater").copy.boxSetId == null }
        // Taking one book out leaves the other in the same box.
        assertEquals(box, copies().getValue("Stormglass").copy.boxSetId)
    }

    companion object {
        /**
         * Set once for the class in lookup() and stopped in stop().
         */
        private lateinit var server: LookupServer

        @BeforeClass @JvmStatic
        fun lookup() {
            // Started before any test in the class runs, so every lookup hits it.
            server = lookupServer()
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            // Sets spinebound.hosts back to the closed local port the build uses, so later test
            // classes do not reach the stopped server.
            System.setProperty("spinebound.hosts", "http://127.0.0.1:9")
        }
    }
}
