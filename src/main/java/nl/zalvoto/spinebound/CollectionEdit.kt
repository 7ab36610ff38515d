package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookCollection
import nl.zalvoto.spinebound.shared.Library

/**
 * Applies a name + collection-publisher edit. The library is only
 * asked to rename the collection or change its publisher when the
 * new value differs from the current one.
 */
internal suspend fun applyCollectionEdits(
    newName: String,
    collection: BookCollection,
    library: Library,
    newPublisher: String,
) {
    if (newName != collection.name) {
        // If the rename throws, the publisher change below is never attempted.
        library.renameCollection(collection.id, newName)
    }
    // Compared against the collection as passed in, not as renamed above.
    if (newPublisher != collection.publisher) {
        library.setCollectionPublisher(collection.id, newPublisher)
    }
}
