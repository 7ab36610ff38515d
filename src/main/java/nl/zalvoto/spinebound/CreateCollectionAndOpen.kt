package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

/** Create a new collection, then open it through [onOpenCollection]. */
internal suspend fun createCollectionAndOpen(
    onOpenCollection: (String) -> Unit,
    library: Library,
    name: String,
    publisher: String,
) {
    // Opens only once creation has returned the id it assigned.
    onOpenCollection(library.createCollection(name, publisher).id)
}
