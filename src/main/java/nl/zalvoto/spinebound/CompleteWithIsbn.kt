/*
 * Looks up an ISBN online and, if it matches, fills in the work's details through the library. The
 * outcome goes into the note state.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.Work

suspend fun completeWithIsbn(
    work: Work,
    isbn: Isbn,
    library: Library,
    app: SpineboundApp,
    note: MutableState<String?>,
    looking: MutableState<Boolean>,
) {
    try {
        val result = app.lookup.lookup(isbn)
        // Any result that is not Found yields null and leads to the not-found note.
        val found = (result as? LookupResult.Found)?.book
        if (found == null) {
            note.value = "Not found online. Check the ISBN, or edit the details yourself."
        } else {
            // False when another work already uses this ISBN.
            val completed = library.completeWithIsbn(work.id, isbn, found)
            note.value =
                if (completed) null
                else "Another book in your library already has this ISBN. Merge them instead."
        }
    } finally {
        // Runs even if the lookup or the library call throws, so the looking flag is always
        // cleared.
        looking.value = false
    }
}
