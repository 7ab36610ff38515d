package nl.zalvoto.spinebound.shared

import androidx.room.useWriterConnection

/**
 * Domain operations over the personal [LibraryDao].
 */
class Library(
    private val db: SpineboundDatabase,
    val dao: LibraryDao,
) {

    // --- Collections ---

    /**
     * Appends [workIds] to a collection, skipping duplicates and works already in it.
     */
    suspend fun addToCollection(
        collectionId: String,
        workIds: List<String>,
    ): Unit = writeTransaction {
        val tail = dao.collectionItemsNow(collectionId)
        val present = tail.map { it.workId }.toSet()
        // New items go after the highest position, not the count, so gaps left by removals stay.
        // An empty collection starts at 0.
        var next = (tail.maxOfOrNull { it.position } ?: -1) + 1
        // distinct() stops a repeated id in one call from being inserted twice.
        for (workId in workIds.distinct().filter { it !in present }) {
            dao.insert(CollectionItem(collectionId, workId, next))
            next++
        }
    }

    /**
     * Replaces [workId]'s membership across all collections to exactly [collectionIds].
     * New memberships append at the end; removals keep every other item's relative order.
     */
    suspend fun setCollections(
        workId: String,
        collectionIds: Set<String>,
    ): Unit = writeTransaction {
        for (collection in dao.collectionsNow()) {
            val items = dao.collectionItemsNow(collection.id)
            val isMember = items.any { it.workId == workId }
            when {
                collection.id in collectionIds && !isMember -> {
                    val tail = (items.maxOfOrNull { it.position } ?: -1) + 1
                    dao.insert(CollectionItem(collection.id, workId, tail))
                }
                // Removal leaves a gap in positions; the other items keep their order.
                collection.id !in collectionIds && isMember ->
                    dao.removeFromCollection(collection.id, workId)
            }
        }
    }

    /**
     * Removes one item from a collection.
     */
    suspend fun removeFromCollection(
        collectionId: String,
        workId: String,
    ): Unit = writeTransaction {
        dao.removeFromCollection(collectionId, workId)
    }

    /**
     * Moves an item by [delta] slots within a collection (clamped to its bounds) and
     * rewrites every position densely.
     */
    suspend fun moveInCollection(
        collectionId: String,
        workId: String,
        delta: Int,
    ): Unit = writeTransaction {
        val order = dao.collectionItemsNow(collectionId).map { it.workId }.toMutableList()
        val index = order.indexOf(workId)
        // An unknown work leaves the collection unchanged.
        if (index < 0) return@writeTransaction
        // Both arguments are evaluated left to right, so the clamp uses the full list's lastIndex
        // before removeAt shrinks it. With 3 items, moving index 0 by +5 clamps to 2, which
        // appends after removal.
        order.add((index + delta).coerceIn(0, order.lastIndex), order.removeAt(index))
        order.forEachIndexed { position, id -> dao.setCollectionPosition(collectionId, id, position) }
    }

    private suspend fun <T> writeTransaction(block: suspend () -> T): T =
        db.useWriterConnection { block() }

}
