package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem

/** Adds the selected books to a collection, then calls [onDone]. */
internal suspend fun addToCollectionThenDone(library: Library, target: String, selected: List<ShelfItem>, onDone: () -> Unit) {
    library.addToCollection(target, selected.workIds())
    // Runs only after addToCollection returns; an exception skips it.
    onDone()
}
