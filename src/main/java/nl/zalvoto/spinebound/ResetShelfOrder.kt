package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf

/**
 * Callers cannot tell whether the reset happened; nothing is returned.
 */
private suspend fun resetShelfOrder(library: Library, shelf: Shelf) {
  // Failures are swallowed; the result is not used
  runCatching { library.resetShelfOrder(shelf.id) }
}
