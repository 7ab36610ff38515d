/*
 * Exercises Library's writes and reads on a real database file: adding books with owners and
 * shelves, lending, archiving, shelf order, series gaps, merging works, wishes and deleting a
 * reader. Each test starts on an empty x.db, builds its data only through Library calls, and reads
 * it back through Library's flows with first() or through its direct queries. book() builds
 * manually entered book data, and added() unwraps the Added result, so a test that needs a copy
 * fails at once if a book is refused.
 */
package nl.zalvoto.spinebound.shared

import android.app.Application
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** [Library] on a real database file, opened as the app opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder<SpineboundDatabase>(context, "x.db", SpineboundDatabaseConstructor::initialize)
        .buildSpinebound()
    private val library = Library(db)

    @After
    fun close() {
        db.close()
        context.deleteDatabase("x.db")
    }

    /**
     * An ISBN that Isbn.parse refuses leaves the book with no ISBN.
     */
    private fun book(title: String, isbn: String? = null, author: String = "Mara Quill") =
        BookData(title, listOf(author), isbn?.let { Isbn.parse(it) }, source = LookupSource.MANUAL)

    /**
     * Any other result, such as Duplicate, fails the cast and so fails the test.
     */
    private suspend fun added(book: BookData, owners: Set<String>, shelfId: String? = null): String =
        (library.addBook(book, owners, shelfId) as AddResult.Added).copyId

    @Test
    fun bookWithOwnersOnAShelfReadsBackInBrowseAndAllCopies() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val ben = library.createMember("Ben", "#AFC0FF")
        val shelf = library.createShelf("Study")
        val copyId = added(book("Tidewater", "9780300000016"), setOf(ann.id, ben.id), shelf.id)

        val item = library.browse.first().single().item
        assertEquals(copyId, item.copy.id)
        assertEquals(shelf.id, item.copy.shelfId)
        assertEquals(setOf("Ann", "Ben"), item.owners.map { it.name }.toSet())
        assertEquals(listOf(copyId), library.allCopies.first().map { it.copy.id })
        // The null key counts copies on no shelf, and it is present even at 0.
        assertEquals(mapOf<String?, Int>(shelf.id to 1, null to 0), library.shelfCounts.first())
        // The same edition again is refused as a duplicate of the copy on the shelf.
        assertEquals(AddResult.Duplicate(copyId), library.addBook(book("Tidewater", "9780300000016"), setOf(ann.id)))
    }

    @Test
    fun lentCopyComesBackAndCannotBeLentTwice() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val copyId = added(book("Stormglass"), setOf(ann.id))

        // The padded name is stored trimmed, as the openLoan check below shows.
        library.lend(copyId, " Carla ", lentOn = 1_000, dueOn = 2_000)
        val lent = library.item(copyId).first()!!
        assertEquals(CopyStatus.LENT, lent.copy.status)
        assertEquals("Carla", lent.openLoan!!.person)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { library.lend(copyId, "Dan", 1_000) } }

        // Returning sets the copy back to OWNED and moves the loan into history with its return
        // date.
        library.markReturned(copyId, 3_000)
        val back = library.item(copyId).first()!!
        assertEquals(CopyStatus.OWNED, back.copy.status)
        assertNull(back.openLoan)
        assertEquals(listOf(3_000L), back.loanHistory.map { it.returnedOn })
    }

    @Test
    fun archivedCopyLeavesTheShelfUntilRestored() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val copyId = added(book("Lanternfall"), setOf(ann.id))

        // A blank note is stored as null.
        library.archive(copyId, RemovalReason.GIVEN_AWAY, "  ")
        assertTrue(library.shelf.first().isEmpty())
        val archived = library.archived.first().single().copy
        assertEquals(RemovalReason.GIVEN_AWAY, archived.removedReason)
        assertNull(archived.removedNote)

        library.restore(copyId)
        assertEquals(CopyStatus.OWNED, library.shelf.first().single().copy.status)
        assertTrue(library.archived.first().isEmpty())
    }

    @Test
    fun copiesMovedOntoAnOrderedShelfFollowItsLastBook() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val shelf = library.createShelf("Study")
        val onShelf = setOf(added(book("Tidewater"), setOf(ann.id), shelf.id), added(book("Stormglass"), setOf(ann.id), shelf.id))
        // The shelf turns manual after its two copies are on it, which gives them positions 1.0
        // and 2.0.
        library.makeShelfManual(shelf.id)
        val moved = added(book("Lanternfall"), setOf(ann.id))

        // The selection may hold copies already on the shelf, the last one among them.
        library.moveToShelf(onShelf + moved, shelf.id)
        val keys = library.shelf.first().associate { it.copy.id to it.copy.shelfPos }
        // The newcomer goes one past the last position, 2.0 + 1 = 3.0, while the copies already on
        // the shelf keep theirs.
        assertEquals(3.0, keys[moved])
        assertEquals(setOf(1.0, 2.0), onShelf.map { keys[it] }.toSet())
    }

    @Test
    fun aLentVolumeStillCountsAsOwnedInItsSeries() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        added(book("Tidewater").copy(series = listOf(SeriesHint("The Salt Roads", 1.0))), setOf(ann.id))
        val fourth = added(book("Saltmarsh").copy(series = listOf(SeriesHint("The Salt Roads", 4.0))), setOf(ann.id))
        library.lend(fourth, "Carla", lentOn = 1_000)

        // Volumes 1 and 4 are owned, and the fourth is lent, so 2 and 3 are the only gaps.
        assertEquals(listOf(2, 3), library.seriesGaps().single().missing)
    }

    @Test
    fun mergedWorkHandsItsCopiesToTheSurvivorOnlyWithItsTitleTyped() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val kept = added(book("Quiet Orchard", "9780300000047"), setOf(ann.id))
        val gone = added(book("Orchard Notes", "9780300000054"), setOf(ann.id))
        val keptWork = library.item(kept).first()!!.work.id
        val goneWork = library.item(gone).first()!!.work.id

        assertThrows(IllegalArgumentException::class.java) {
            // Typing the surviving work's title is refused, because the confirmation must name the
            // work being merged away.
            runBlocking { library.mergeWorks(keptWork, goneWork, "Quiet Orchard") }
        }
        // The typed title is matched after trimming and without regard to case, and the kept
        // work's id is returned.
        assertEquals(keptWork, library.mergeWorks(keptWork, goneWork, " orchard NOTES "))
        assertNull(library.work(goneWork))
        assertEquals(setOf(keptWork), library.shelf.first().map { it.work.id }.toSet())
        // Both copies survive, now under the kept work.
        assertEquals(2, library.shelf.first().size)
    }

    @Test
    fun wishBoughtBecomesACopyAndAnotherIsRemoved() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val ben = library.createMember("Ben", "#AFC0FF")
        val wished = library.wish(book("Paper Moths", "9780300000054"), setOf(ann.id, ben.id)) as WishResult.Wished
        val other = library.wish(book("Small Hours"), setOf(ben.id)) as WishResult.Wished
        // Wishing for the same ISBN again returns the existing wish, even with a different set of
        // readers.
        assertEquals(WishResult.AlreadyWished(wished.wishId), library.wish(book("Paper Moths", "9780300000054"), setOf(ann.id)))

        val copyId = library.markBought(wished.wishId)
        library.removeWish(other.wishId)

        assertTrue(library.wishes.first().isEmpty())
        val copy = library.item(copyId).first()!!
        assertEquals("Paper Moths", copy.work.title)
        // The bought copy is owned by every reader who wanted it.
        assertEquals(setOf("Ann", "Ben"), copy.owners.map { it.name }.toSet())
    }

    @Test
    fun readerWithNotesAndWishesCanBeDeleted() = runBlocking {
        val ann = library.createMember("Ann", "#E8B45A")
        val ben = library.createMember("Ben", "#AFC0FF")
        val copyId = added(book("Copper and Ash"), setOf(ann.id, ben.id))
        val workId = library.item(copyId).first()!!.work.id
        library.addNote(workId, ben.id, "Lent to me by Ann", NoteVisibility.HOUSEHOLD)
        library.wish(book("Northern Clockwork"), setOf(ann.id, ben.id))

        library.deleteMember(ben.id)

        assertEquals(listOf("Ann"), library.members.first().map { it.name })
        // The deleted reader's note had household visibility, yet the remaining reader no longer
        // sees it, so it went with its author.
        assertTrue(library.notes(workId, ann.id).first().isEmpty())
        // The deleted reader drops out of the shared wish, which stays for the remaining one.
        assertEquals(listOf(listOf("Ann")), library.wishes.first().map { w -> w.wantedBy.map { it.name } })
        assertEquals(listOf("Ann"), library.item(copyId).first()!!.owners.map { it.name })
    }
}
