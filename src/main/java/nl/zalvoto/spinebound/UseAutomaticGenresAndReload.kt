package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.Library

/** Switch the book back to automatic genres, then bump [reload]. */
private suspend fun useAutomaticGenresAndReload(
    library: Library,
    workId: String,
    reload: MutableState<Int>,
) {
    library.useAutomaticGenres(workId)
    // Bumped only after the switch returns; if it throws, nothing reloads.
    reload.value++
}
