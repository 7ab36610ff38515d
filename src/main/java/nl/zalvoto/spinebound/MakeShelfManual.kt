package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf

/**
 * Callers cannot tell whether the change happened; nothing is returned.
 */
private suspend fun makeShelfManual(library: Library, shelf: Shelf) {
  // Failures are swallowed; the result is not used
  runCatching { library.makeShelfManual(shelf.id) }
}
