package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

// Removes a work from a collection.
internal suspend fun removeWorkFromCollection(
    library: Library,
    collectionId: String,
    workId: String,
) {
    // Suspends until the library finishes, so callers need a coroutine.
    library.removeFromCollection(collectionId, workId)
}
