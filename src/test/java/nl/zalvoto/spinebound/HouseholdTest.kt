/*
 * Drives household sharing across several phones in one process against a SyncServer, through the
 * app's own screens with a Compose rule and through extra Phone objects. In init the
 * spinebound.hosts property is pointed at this test's server and ownWorkManager() is called;
 * stop() restores the property. Each Phone wraps the app context so its preferences and files sit
 * under its own name, builds its own database, Library, CoverStore, Backup and HouseholdSync, and
 * registers itself so stop() can close it. Helpers claim a reader, share, join by invite, add
 * books and find nodes on screen; tests combine them with settings() to reach the Settings panels.
 */
package nl.zalvoto.spinebound

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.zalvoto.spinebound.servers.SyncServer
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupSource
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SpineboundDatabaseConstructor
import nl.zalvoto.spinebound.shared.buildSpinebound
import nl.zalvoto.spinebound.shared.sha256Hex
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

/**
 * The household jobs on two or more phones against the sync server stand-in: this app, as
 * SpineboundApp starts it, its Settings panels and join dialog reached from MainActivity, and further phones that each have
 * their own preferences, files and database, their HouseholdSync built the way the app builds its own.
 */
@RunWith(RobolectricTestRunner::class)
class HouseholdTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val server = SyncServer(features = setOf("readers", "seriescache", "hardcover"))
    /**
     * The previous value is kept so stop() can put it back, or clear the property if it was unset.
     */
    private val hosts = System.getProperty("spinebound.hosts")
    private val app = ApplicationProvider.getApplicationContext<SpineboundApp>()
    private val phones = ArrayList<Phone>()

    init {
        // From here on the app and every Phone see this test's server under spinebound.hosts.
        System.setProperty("spinebound.hosts", server.url)
        ownWorkManager()
    }

    @After
    fun stop() {
        // The app's WorkManager stays until the next test's replaces it: a sync still running here may retry through it.
        phones.forEach { it.sync.close(); it.db.close() }
        // Puts the original value back, or clears the property if there was none.
        hosts?.let { System.setProperty("spinebound.hosts", it) } ?: System.clearProperty("spinebound.hosts")
        server.close()
    }

    /** Another phone in the same process: the app's services, each under its own name. */
    private inner class Phone(name: String) {
        /**
         * Prefixed preference files and a per-name files directory keep each phone's settings and
         * files apart from the app's and from each other's.
         */
        val context: Context = object : ContextWrapper(app) {
            override fun getSharedPreferences(file: String, mode: Int) = super.getSharedPreferences("$name-$file", mode)
            override fun getFilesDir() = File(super.getFilesDir(), name).apply { mkdirs() }
        }
        /**
         * Each phone gets its own database file, named after it.
         */
        val db = Room.databaseBuilder(context, "$name.db", SpineboundDatabaseConstructor::initialize).buildSpinebound()
        val library = Library(db)
        val covers = CoverStore(context)
        val backup = Backup(context) { db }
        val sync = HouseholdSync(context, { db }, library, covers) { backup.wipe(true) }

        init {
            // Registering here lets stop() close every phone's sync and database, and @After runs
            // even when a test fails partway.
            phones += this
        }
    }

    /** This phone's reader, claimed the way first-run setup claims it. */
    private fun reader(name: String) = runBlocking { claimMember(app, app.library.createMember(name, "#E8B45A").id) }

    /** This phone shares its library; the status says so once the first sync round has begun. */
    private fun share() {
        // create() starts sharing; connected is then polled for up to 30 s, since the first round
        // runs in the background.
        runBlocking { app.sync.create() }
        rule.waitUntil(30_000) { app.sync.status.value.connected }
    }

    /** [phone] joins through an invite from [from], as someone new called [name]. */
    private fun join(phone: Phone, from: HouseholdSync, name: String) = runBlocking {
        // Round-trips the invite through its text form, as a pasted link would arrive.
        val link = InviteLink.parse(from.invite().toString(), "")!!
        // join's result feeds finishJoin, so the two steps must run in this order.
        phone.sync.finishJoin(link, phone.sync.join(link), null, name, "#AFC0FF")
    }

    private fun book(library: Library, title: String, isbn: String, series: List<SeriesHint> = emptyList()) = runBlocking {
        // The first member listed becomes the book's owner.
        val owner = library.members.first().first()
        library.addBook(BookData(title, listOf("Mara Quill"), Isbn.parse(isbn), series = series, source = LookupSource.MANUAL), setOf(owner.id))
    }

    /** The text of the one node that shows [part]. */
    private fun shown(part: String) = rule.onNode(hasText(part, substring = true)).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString("")

    /**
     * Polls up to 30 s for any node containing the text, since panel content appears only after
     * server calls return.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Starts the app and opens Settings from Home's settings icon, once Home shows it. */
    private fun settings() = ActivityScenario.launch(MainActivity::class.java).also {
        // Waits for the icon first, because onNode fails when no node matches yet.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Settings")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("Settings")).performClick()
    }

    /** The button [text] of the open dialog. */
    private fun button(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The text field of the open dialog. */
    private fun field() = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test
    fun aBookAndItsCoverPhotoReachTheOtherPhoneThroughTheBackgroundSync() = runBlocking {
        reader("Anna")
        share()
        val b = Phone("b")
        join(b, app.sync, "Bram")
        book(b.library, "Tidewater", "9780300000016")
        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        // The SHA-256 hex of the bytes is the cover's key on both phones.
        val hash = jpeg.sha256Hex()
        b.covers.save(hash, jpeg)
        // Attaches the cover to phone b's only book by that hash.
        b.library.setCover(b.library.shelf.first().single().work.id, hash)
        // b's sync must succeed so the server holds both the book and the cover before the app's
        // worker runs.
        assertTrue(b.sync.sync())

        // The app's own sync runs as WorkManager runs it when the app is closed.
        val work = WorkManager.getInstance(app)
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        work.enqueue(request)
        rule.waitUntil(30_000) {
            ShadowLooper.idleMainLooper() // WorkManager starts a worker from the main thread
            // get() blocks on the future; a null info keeps the loop polling.
            work.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED
        }

        val got = app.library.shelf.first().single().work
        assertEquals("Tidewater" to hash, got.title to got.coverHash)
        // The cover arrived with identical bytes under the same hash.
        assertArrayEquals(jpeg, app.covers.file(hash).readBytes())
        // Sorted, so the order the members come back in doesn't matter.
        assertEquals(listOf("Anna", "Bram"), app.library.members.first().map { it.name }.sorted())
    }

    @Test
    fun shareTheLibraryAndInviteSomeoneFromThePanel() {
        reader("Anna")
        book(app.library, "Tidewater", "9780300000016")
        settings().use {
            // The label ends in a Unicode ellipsis, which must match exactly.
            rule.click("Share\u2026")
            rule.onNodeWithText("Share").performClick()
            rule.waitUntil(30_000) { app.sync.status.value.connected }

            rule.click("Invite someone")
            rule.onNodeWithText("Create invite").performClick()
            waitFor("spinebound://join")
            // The link is read from the screen, so the panel must show it as text InviteLink.parse
            // accepts.
            val link = InviteLink.parse(shown("spinebound://join"), "")!!
            val b = Phone("b")
            runBlocking {
                b.sync.finishJoin(link, b.sync.join(link), null, "Bram", "#AFC0FF")
                assertTrue(b.sync.sync())
            }
            assertEquals(listOf("Tidewater"), runBlocking { b.library.shelf.first().map { it.work.title } })
            assertTrue(b.sync.status.value.connected)
        }
    }

    @Test
    fun joinWithAnInviteCodeInTheJoinDialog() {
        // Phone a creates the household and adds a book; the app then joins through its own
        // screens.
        val a = Phone("a")
        runBlocking {
            a.sync.claim(a.library.createMember("Anna", "#E8B45A").id)
            a.sync.create()
            book(a.library, "Tidewater", "9780300000016")
            // Synced before the invite so the joining app receives the book.
            a.sync.sync()
        }
        val code = runBlocking { a.sync.invite().code }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The setup screen's button, below the fold of the small test screen.
            rule.onNodeWithText("Join a shared library").performSemanticsAction(SemanticsActions.OnClick)
            // A bad code first, to see the error; the real code then replaces it in the same
            // field.
            field().performTextInput("WRONG-CODE")
            rule.onNodeWithText("Next").performClick()
            waitFor("That code isn't valid")

            field().performTextReplacement(code)
            rule.onNodeWithText("Next").performClick()
            // The dialog asks whether the joiner is an existing member; choosing someone new leads
            // to the name field.
            waitFor("No, someone new")
            rule.onNodeWithText("No, someone new").performClick()
            field().performTextInput("Bram")
            rule.onNodeWithText("Join").performClick()
            // joinRequest goes back to null once the join has finished, which ends the wait.
            rule.waitUntil(30_000) { app.sync.joinRequest.value == null }
        }

        assertTrue(app.sync.status.value.connected)
        assertEquals("Bram", runBlocking { app.library.localMember.first()?.name })
        assertEquals(listOf("Tidewater"), runBlocking { app.library.shelf.first().map { it.work.title } })
    }

    @Test
    fun backingOutOfAJoinGivesTheClaimedPlaceBack() {
        val a = Phone("a")
        runBlocking {
            a.sync.claim(a.library.createMember("Anna", "#E8B45A").id)
            a.sync.create()
        }
        // The invite comes in as text shared to the app.
        val shared = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Join us: " + runBlocking { a.sync.invite() })
        ActivityScenario.launch<MainActivity>(shared).use {
            rule.click("Next")
            waitFor("Yes, that's me")
            // Reaching the member question has already registered the app as a second device.
            assertEquals(2, runBlocking { a.sync.devices() }.size)

            rule.onNodeWithText("Cancel").performClick()
            // Cancel must remove that device from the household again.
            rule.waitUntil(30_000) { runBlocking { a.sync.devices() }.size == 1 }
        }
        assertFalse(app.sync.status.value.connected)
    }

    @Test
    fun aPhoneWithBooksOfItsOwnCantJoin() {
        reader("Anna")
        book(app.library, "Tidewater", "9780300000016")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Setting joinRequest directly opens the join flow without a real invite.
            app.sync.joinRequest.value = "ABCD-EFGH"
            waitFor("This phone already has books")
            rule.onNodeWithText("Next").assertIsNotEnabled()
        }
    }

    @Test
    fun renameRemoveAPhoneHandOverAndLeaveFromThePanel() {
        reader("Anna")
        share()
        val b = Phone("b")
        // The model set before each join becomes that phone's name in the Devices list.
        ShadowBuild.setModel("Bram's phone")
        join(b, app.sync, "Bram")
        val c = Phone("c")
        ShadowBuild.setModel("Cas's phone")
        join(c, app.sync, "Cas")
        settings().use {
            rule.click("Change")
            field().performTextInput("De Vries")
            button("Save").performClick()
            // The dialog closes once the server has the name; "Devices" tapped before that would be closed with it.
            rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty() }
            waitFor("De Vries")
            // Phone b reads the new name from the server.
            assertEquals("De Vries", runBlocking { b.sync.householdName() })

            rule.click("Devices")
            waitFor("Cas's phone")
            // The second Remove button in the list is Cas's phone, as the wait below confirms.
            rule.onAllNodes(hasText("Remove") and hasAnyAncestor(isDialog()))[1].performClick()
            button("Confirm").performClick()
            rule.waitUntil(30_000) { rule.onAllNodes(hasText("Cas's phone")).fetchSemanticsNodes().isEmpty() }
            // c learns of its removal only on its next sync.
            runBlocking { c.sync.sync() }
            assertTrue(c.sync.status.value.removed)

            button("Make owner").performClick()
            // The confirmation is typed in lower case, so the device name has to match regardless
            // of case.
            field().performTextInput("bram's phone")
            button("Hand over").performClick()
            waitFor("Bram's phone · owner")
            button("Done").performClick()
            // b refreshes its device list so its status picks up the ownership.
            runBlocking { b.sync.devices() }
            assertTrue(b.sync.status.value.owner)
            assertFalse(app.sync.status.value.owner)

            rule.click("Leave\u2026")
            button("Leave").performClick()
            waitFor("Share\u2026")
            // Cas's phone was removed and the app left, so only b's device remains.
            assertEquals(1, runBlocking { b.sync.devices() }.size)
        }
    }

    @Test
    fun deletingTheSharedLibraryTellsTheOtherPhones() {
        reader("Anna")
        share()
        val b = Phone("b")
        join(b, app.sync, "Bram")
        settings().use {
            rule.click("Delete\u2026")
            rule.onNodeWithText("Delete for everyone").performClick()
            waitFor("Share\u2026")

            // b learns of the deletion only on its next sync.
            runBlocking { b.sync.sync() }
            assertTrue(b.sync.status.value.deleted)
            assertFalse(b.sync.status.value.connected)
        }
    }

    @Test
    fun catalogueVolumesAndBookAnswersComeFromWhatHouseholdsShared() = runBlocking {
        // Another household shares two volumes of the series; the app's own household has only the
        // first, with the series name in lower case.
        val other = Phone("b")
        other.sync.claim(other.library.createMember("Bram", "#AFC0FF").id)
        other.sync.create()
        book(other.library, "Tidewater", "9780300000016", listOf(SeriesHint("The Salt Roads", 1.0)))
        book(other.library, "Stormglass", "9780300000023", listOf(SeriesHint("The Salt Roads", 2.0)))
        other.sync.sync()
        reader("Anna")
        app.sync.create()
        book(app.library, "Tidewater", "9780300000016", listOf(SeriesHint("the salt roads", 1.0)))
        app.sync.sync()

        val series = app.library.series.first().single()
        // Both volumes come back in position order, though the app's library holds only Tidewater.
        val volumes = app.sync.catalogueVolumes(series.id)!!
        assertEquals(listOf(1.0 to "Tidewater", 2.0 to "Stormglass"), volumes.map { it.position to it.title })
        // Stormglass isn't in the app's library, so its series answer comes from what the other
        // household shared.
        val answer = app.sync.serverHardcover.find(Isbn.parse("9780300000023"), null, null)!!
        assertEquals("The Salt Roads" to 2.0, answer.series.single().let { it.name to it.position })
    }

    @Test
    fun approveAWebLoginCodeFromThePanel() {
        reader("Anna")
        share()
        // The server creates a pending web login code for the given browser user agent.
        val code = server.newWebLogin("Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
        settings().use {
            rule.click("Approve web login\u2026")
            // Entered in lower case, so approval must accept the code regardless of case.
            field().performTextInput(code.lowercase())
            rule.onNodeWithText("Approve").performClick()
            waitFor("Firefox on Linux is now signed in")
            // The approved code is now tied to the app's household on the server.
            assertEquals(app.sync.household, server.webLoginHousehold(code))
        }
    }

    @Test
    fun createListAndRevokeAClaudeKeyFromThePanel() {
        reader("Anna")
        share()
        settings().use {
            // The empty list shows before any key exists.
            waitFor("No keys yet.")
            rule.click("Create a key\u2026")
            rule.onNodeWithText("Read & write").performClick()
            rule.onNodeWithText("Create").performClick()
            waitFor("claude mcp add")
            // Listed from the server right after creation.
            val key = runBlocking { app.sync.mcpKeys() }.single()
            assertTrue(shown("claude mcp add").contains("/api/v1/mcp"))
            rule.onNodeWithText("Done").performClick()
            waitFor("Read & write · any reader")
            // The listed key carries no key value.
            assertEquals(null, key.key)

            rule.click("Revoke")
            rule.onNodeWithText("Confirm").performClick()
            waitFor("No keys yet.")
            // Revoking leaves the server with no keys.
            assertTrue(runBlocking { app.sync.mcpKeys() }.isEmpty())
        }
    }
}
