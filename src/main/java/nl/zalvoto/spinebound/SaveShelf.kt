/*
 * Creates a shelf from name when adding, otherwise renames the given shelf by id.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf

private suspend fun saveShelf(adding: Boolean, library: Library, shelf: Shelf, onDismiss: () -> Unit, name: MutableState<String>) {
  if (adding) {
    library.createShelf(name.value)
  } else {
    library.renameShelf(shelf.id, name.value)
  }
  // Only reached if the library call did not throw.
  onDismiss()
}
