package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookCollection
import nl.zalvoto.spinebound.shared.Library

/**
 * Removes [collection] from [library]. Suspends until the library
 * has deleted it.
 */
internal suspend fun removeCollection(
    library: Library,
    collection: BookCollection,
) {
    // Only the id reaches the library; collection itself is not changed here.
    library.deleteCollection(collection.id)
}
