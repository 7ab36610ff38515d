/*
 * Retries the online lookup for a placeholder work using its stored ISBN. On a match it completes
 * the placeholder in the library; otherwise it sets a note.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.Work

suspend fun lookUpPlaceholder(
    work: Work,
    library: Library,
    app: SpineboundApp,
    note: MutableState<String?>,
    looking: MutableState<Boolean>,
) {
    // A missing or unparsable ISBN counts as "not found".
    val isbn = work.isbn13?.let { Isbn.parse(it) }
    try {
        // Without a parsed ISBN the lookup is skipped, and the null result falls into the else
        // branch.
        when (val result = isbn?.let { app.lookup.lookup(it) }) {
            is LookupResult.Found -> library.completePlaceholder(work.id, result.book)
            else -> note.value = "Still not found online. Enter the details yourself, or try again later."
        }
    } finally {
        looking.value = false
    }
}
