package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.Library

/** Create a collection and add it to the `inCollections` state. */
private suspend fun createCollectionInState(library: Library, name: String, publisher: String, inCollections: MutableState<Set<String>>) {
    // The set is read before the suspending create, and the result is this snapshot plus the new
    // id.
    val current = inCollections.value
    val collection = library.createCollection(name, publisher)
    inCollections.value = current + collection.id
}
