/*
 * Waits for the library to create the collection, then stores its id in the Compose state.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Library

/** Creates a collection, then selects it. */
internal suspend fun createCollectionAndPick(library: Library, name: String, publisher: String, picked: MutableState<String>) {
    // If createCollection throws, picked keeps its previous value.
    picked.value = library.createCollection(name, publisher).id
}
