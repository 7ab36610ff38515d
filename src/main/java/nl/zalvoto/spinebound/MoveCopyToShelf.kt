/*
 * Moves a single copy to a shelf through the set-based library call.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

suspend fun moveCopyToShelf(library: Library, copyId: String, shelfId: String) {
    library.moveToShelf(setOf(copyId), shelfId)
}
