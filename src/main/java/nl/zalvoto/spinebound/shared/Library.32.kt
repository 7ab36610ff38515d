package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class Library internal constructor(
    internal val shelfOrderEnabled: () -> Boolean,
    internal val dao: LibraryDao,
) {
    private val shelf: Flow<List<ShelfItem>> = dao.shelf()
    private val shelves: Flow<List<Shelf>> = dao.shelves()

    suspend fun createShelf(name: String): Shelf = writeTransaction {
        val existing = dao.shelvesNow()
        requireFreeShelfName(name, existing, null)
        // A new shelf goes after the last one.
        val shelf = Shelf(
            name = name.trim(),
            position = (existing.maxOfOrNull { it.position } ?: -1) + 1,
        )
        dao.insert(shelf)
        shelf
    }

    suspend fun renameShelf(id: String, name: String) {
        writeTransaction {
            requireFreeShelfName(name, dao.shelvesNow(), id)
            dao.renameShelf(id, name.trim())
        }
    }

    suspend fun deleteShelf(id: String) {
        writeTransaction {
            dao.deleteShelf(id)
        }
    }

    suspend fun reorderShelves(orderedIds: List<String>) {
        writeTransaction {
            // Each shelf gets its index in the list as its position, so the first id becomes 0.
            orderedIds.forEachIndexed { position, id -> dao.setShelfPosition(id, position) }
        }
    }

    /** Shelf names are unique, ignoring case and surrounding space; [exceptId] is the shelf being renamed. */
    private fun requireFreeShelfName(name: String, shelves: List<Shelf>, exceptId: String?) {
        require(name.isNotBlank()) { "A shelf needs a name" }
        // Skipping exceptId lets a shelf be renamed to its own name in another case.
        require(shelves.none { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }) {
            "There is already a shelf called ${name.trim()}"
        }
    }

    suspend fun moveToShelf(copyIds: Set<String>, shelfId: String?) {
        // An empty set opens no transaction.
        if (copyIds.isEmpty()) return
        writeTransaction {
            dao.moveToShelf(copyIds, shelfId)
        }
    }

    private fun requireShelfOrder() {
        check(shelfOrderEnabled()) { "The server does not support shelf order yet" }
    }

    /** Puts a physical copy on a shelf at [index] among the copies already there. */
    suspend fun placeOnShelf(copyId: String, shelfId: String, index: Int) {
        requireShelfOrder()
        val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
        require(!copy.format.isDigital) { "An ebook or audiobook doesn't stand on a shelf" }
        require(dao.shelvesNow().any { it.id == shelfId }) { "No shelf $shelfId" }
        val others = bookcaseOrder(
            dao.shelf().first().filter { it.copy.shelfId == shelfId && it.copy.id != copyId }
        )
        // An index below zero puts the copy first and one past the end puts it last; nothing is
        // rejected for range.
        val at = index.coerceIn(0, others.size)
        writeTransaction {
            // A copy already on this shelf only gets renumbered.
            if (copy.shelfId != shelfId) dao.moveToShelf(setOf(copyId), shelfId)
            val order = others.map { it.copy }.toMutableList()
            order.add(at, copy)
            numberShelf(order)
        }
    }

    /** Fixes the shelf's current bookcase order as its order by hand. */
    suspend fun makeShelfManual(shelfId: String) {
        requireShelfOrder()
        val order = bookcaseOrder(dao.shelf().first().filter { it.copy.shelfId == shelfId })
        if (order.isEmpty()) return
        writeTransaction {
            numberShelf(order.map { it.copy })
        }
    }
}
