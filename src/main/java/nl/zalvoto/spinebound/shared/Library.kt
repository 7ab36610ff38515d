package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class Library(
    private val db: SpineboundDatabase,
    private val source: ActivitySource = ActivitySource.APP,
    /** The member taking actions. */
    private val actorId: String? = null,
    /** Whether the server supports box sets. */
    private val boxSetsEnabled: () -> Boolean = { true },
    /** Whether shelf ordering is enabled. */
    private val shelfOrderEnabled: () -> Boolean = { true },
) {
    private val dao = db.dao()

    // --- Reactive views ---
    val boxSets: Flow<List<BoxSet>> = dao.boxSets()
    val members: Flow<List<Member>> = dao.members()
    val localMember: Flow<Member?> = dao.localMember()
    val shelf: Flow<List<ShelfItem>> = dao.shelf()
    val series: Flow<List<Series>> = dao.series()
    /** Shelved and borrowed copies. */
    val allCopies: Flow<List<ShelfItem>> = dao.shelfAndBorrowed()
    val recentPeople: Flow<List<String>> = dao.recentPeople()
    /** Shelved and borrowed copies, combined with the reading events. */
    val browse: Flow<List<BrowseItem>> = combine(
        dao.shelfAndBorrowed(), dao.allReadings(),
    ) { items, events ->
        val inBox = items.filter { it.copy.boxSetId != null }
        val byBox = inBox.groupBy { it.copy.boxSetId }
            .mapValues { (_, members) ->
                val roof = members.firstOrNull { !it.copy.lent || it.copy.dueAt == null }
                    ?: members.firstOrNull { !it.copy.lent }
                    ?: members.first()
                roof.book.id to roof
            }
        val roofIds = byBox.values.map { it.second.copy.id }.toSet()
        val rows = mutableListOf<BrowseItem>()
        for (item in items) {
            when {
                item.copy.lent -> rows.add(BrowseItem.OutItem(item))
                // Lent copies always take the first branch, so a lent copy in a box shows as out,
                // never inside its box.
                item.copy.boxSetId != null && item.copy.id !in roofIds ->
                    rows.add(BrowseItem.InBoxItem(item))
                // The copy chosen for a box's row is not in the box branch, so it reaches this
                // branch and also gets its own row when its book is shelved. Copies neither lent,
                // boxed nor shelved get no row.
                item.book.shelved -> rows.add(BrowseItem.InShelf(item))
            }
        }
        rows.addAll(byBox.map { (boxId, pair) ->
            val box = items.first { it.copy.boxSetId == boxId }.boxSet
            BrowseItem.InBoxGroup(box, pair.first, pair.second)
        })
        // Rows of every kind are ordered together, newest addedAt first.
        rows.sortedByDescending { it.addedAt }
    }
    val readingEvents: Flow<List<ReadingEvent>> = dao.allReadings()
    /** Device claims folded into a map. */
    val deviceClaims: Flow<Map<String, String>> =
        dao.deviceClaims().map { rows -> rows.associate { it.device to it.value } }
    val archived: Flow<List<ShelfItem>> = dao.archived()
    val wishes: Flow<List<Wish>> = dao.wishes()
    val tags: Flow<List<Tag>> = dao.tags()
    val collections: Flow<List<BookCollection>> = dao.collections()
    val shelves: Flow<List<Shelf>> = dao.shelves()
    /** Shelf id → book count. */
    val shelfCounts: Flow<Map<String, Int>> =
        dao.shelfCounts().map { rows -> rows.associate { it.shelf to it.books } }

    /** Throws when the server does not support box sets. */
    private fun requireBoxSets() {
        check(boxSetsEnabled()) { "The server does not support box sets yet" }
    }

    // --- Mutations, each in a write transaction ---

    /** Create a box set from existing copies. */
    suspend fun createBoxFromCopies(
        title: String, copyIds: Set<String>, isbn: String? = null,
        coverUrl: String? = null, coverHash: String? = null,
    ): BoxSet {
        requireBoxSets()
        require(title.isNotBlank() && copyIds.isNotEmpty()) { "A box needs a title and copies" }
        return writeTransaction {
            val box = BoxSet(
                id = uuid7(), title = title, isbn = isbn, coverUrl = coverUrl, coverHash = coverHash,
                createdAt = nowMillis(),
            )
            // Each copy is checked before it is moved, so a missing id throws before the box row
            // is inserted.
            copyIds.forEach { copyId ->
                requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
                dao.setBox(copyId, box.id)
            }
            dao.insert(box)
            box
        }
    }

    /** Add copies to an existing box set. */
    suspend fun addToBox(boxId: String, copyIds: Set<String>) {
        requireBoxSets()
        writeTransaction {
            requireNotNull(dao.boxSet(boxId)) { "No box $boxId" }
            copyIds.forEach { copyId ->
                requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
                // A copy already in another box is moved here.
                dao.setBox(copyId, boxId)
            }
        }
    }

    /** Pull a copy out of its box; a box left without copies is deleted. */
    suspend fun removeFromBox(copyId: String) {
        requireBoxSets()
        writeTransaction {
            val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
            val boxId = copy.boxSetId
            dao.setBox(copyId, null)
            // The count runs after the copy is cleared, so it does not count itself. A copy with
            // no box deletes nothing.
            if (boxId != null && dao.copiesInBox(boxId) == 0) {
                dao.deleteBox(boxId)
            }
        }
    }

    /** Edit a box's details; its id and creation time stay. Membership is untouched. */
    suspend fun editBox(boxId: String, edit: BoxSet.() -> BoxSet) {
        requireBoxSets()
        writeTransaction {
            val old = requireNotNull(dao.boxSet(boxId)) { "No box $boxId" }
            // The edit is a pure transform on a copy — the identity is not its to move.
            val edited = old.edit().copy(
                id = old.id, createdAt = old.createdAt,
            )
            require(edited.title.isNotBlank()) { "A box needs a title" }
            // The title was checked before trimming; isNotBlank gives the same result on the
            // trimmed text, so a stored title is never empty.
            val named = edited.copy(title = edited.title.trim())
            dao.update(named)
        }
    }

    /** Dissolve a box set. */
    suspend fun dissolveBox(boxId: String) {
        requireBoxSets()
        writeTransaction {
            requireNotNull(dao.boxSet(boxId)) { "No box $boxId" }
            dao.deleteBox(boxId)
        }
    }

    /** The activity log, at most [limit] items. */
    fun activity(limit: Int = 300): Flow<List<ActivityItem>> = dao.activity(limit)
}
