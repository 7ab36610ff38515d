/*
 * Deletes the shelf by its id, then calls onDismiss; a throwing delete skips onDismiss.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf

private suspend fun deleteShelf(library: Library, shelf: Shelf, onDismiss: () -> Unit) {
  library.deleteShelf(shelf.id)
  onDismiss()
}
