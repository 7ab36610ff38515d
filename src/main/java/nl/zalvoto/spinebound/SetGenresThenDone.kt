package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem

/** Writes the picked genres over the selection, then calls [onDone]. */
internal suspend fun setGenresThenDone(library: Library, selected: List<ShelfItem>, onDone: () -> Unit, picked: MutableState<List<Genre>>) {
    // toSet passes each work id once; picked is read here, at call time.
    library.setGenres(selected.workIds().toSet(), picked.value)
    // Skipped if setGenres throws.
    onDone()
}
