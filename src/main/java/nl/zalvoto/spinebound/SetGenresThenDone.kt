package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem

/** Writes the picked genres over the selection, then calls [onDone]. */
internal suspend fun setGenresThenDone(library: Library, selected: List<ShelfItem>, onDone: () -> Unit, picked: List<Genre>) {
    // toSet passes each work id once; picked is read here, at call time.
    library.setGenres(selected.workIds().toSet(), picked)
    // Skipped if setGenres throws.
    onDone()
}
