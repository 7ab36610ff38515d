package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.Genre
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.tagKey

/**
 * Save only what changed against [initial]: genres, tags (compared as sets of their tag keys)
 * and collections, then go back.
 */
private suspend fun saveLabelChanges(
    library: Library,
    workId: String,
    onBack: () -> Unit,
    initial: MutableState<Triple<List<Genre>, List<String>, Set<String>>>,
    genres: MutableState<List<Genre>>,
    tags: MutableState<List<String>>,
    inCollections: MutableState<Set<String>>,
) {
    val (initialGenres, initialTags, initialInCollections) = initial.value
    // Genres compare as ordered lists, so a reorder alone still triggers a save.
    if (genres.value != initialGenres) library.setGenres(setOf(workId), genres.value)
    // Tags compare as key sets, so a reorder or a duplicate key saves nothing.
    if (tags.value.map(::tagKey).toSet() != initialTags.map(::tagKey).toSet())
        library.setTags(workId, tags.value)
    if (inCollections.value != initialInCollections)
        library.setCollections(workId, inCollections.value)
    // Runs only after every needed write has returned; a throwing write skips it.
    onBack()
}
