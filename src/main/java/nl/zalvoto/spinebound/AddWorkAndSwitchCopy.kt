/*
 * Shelves another copy of a work, reusing a book's format and owners, then switches to that copy.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem
import nl.zalvoto.spinebound.shared.Work

suspend fun addWorkAndSwitchCopy(
    library: Library,
    work: Work,
    book: ShelfItem,
    onSwitchCopy: (String) -> Unit,
) {
    val format = book.copy.format
    // Runs onSwitchCopy only for an Added result; any other result is ignored.
    val result = library.addWorkToShelf(work.id, book.owners.map { it.id }.toSet(), format, another = true)
    (result as? AddResult.Added)?.let { onSwitchCopy(it.copyId) }
}
