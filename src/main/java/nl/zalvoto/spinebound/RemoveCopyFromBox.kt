/*
 * Takes one copy out of its box by delegating to the library.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

suspend fun removeCopyFromBox(library: Library, copyId: String) {
    library.removeFromBox(copyId)
}
