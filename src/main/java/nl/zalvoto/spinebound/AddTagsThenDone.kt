package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem

/** Attaches the given tags to every selected book, then calls [onDone]. */
internal suspend fun addTagsThenDone(library: Library, selected: List<ShelfItem>, names: List<String>, onDone: () -> Unit) {
    // toSet passes each work id once.
    library.addTags(selected.workIds().toSet(), names)
    // Skipped if addTags throws.
    onDone()
}
