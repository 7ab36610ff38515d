/*
 * Compose screen that keeps a scan session's state in remembered Compose state and resolves each
 * scanned ISBN in bulk through the local suspend function. resolveBulk tries cheap library checks
 * first (unlinked shelf entry, owned copy, wishlist entry) and only then calls the lookup service.
 * A found book either goes to the add screen or is added straight to the library with the
 * session's format and path. Successful adds are recorded in both the scanned list and the recent
 * list.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupResult

@Composable
fun ScanScreen(app: SpineboundApp, vibration: ScanVibration, keepFormat: Boolean, onAdd: (Route.Add) -> Unit) {
    var recent by remember { mutableStateOf<List<RecentScan>>(emptyList()) }
    // Number of bulk lookups in flight.
    var resolving by remember { mutableStateOf(0) }
    // ISBNs collected in this session, passed to every addBook call.
    var sessionIsbns by remember { mutableStateOf(emptySet<String>()) }
    // When non-null, overrides the book's own format for every bulk add.
    var sessionFormat by remember { mutableStateOf<BookFormat?>(null) }
    // Passed to addBook only when keepFormat is set and the chosen format is digital.
    var sessionPath by remember { mutableStateOf<String?>(null) }
    var scanned by remember { mutableStateOf<List<Scanned>>(emptyList()) }
    var placeholderName by remember { mutableStateOf<String?>(null) }

    suspend fun resolveBulk(isbn: Isbn) {
        val library = app.library
        // Hands the ISBN over to the add screen.
        val bulkDone = {
            vibration.success()
            onAdd(Route.Add(isbn.isbn13))
        }
        // An unlinked shelf entry goes to the add screen with no lookup, count change or list
        // update.
        if (library.unlinkedOnShelf(isbn.isbn13)) {
            bulkDone()
            return
        }

        // Check the shelf before spending a lookup.
        val owned = library.copyOnShelf(isbn.isbn13)
        if (owned != null) {
            alreadyOwned(owned)
            return
        }

        // Already on the wishlist: skip the lookup.
        if (library.wishIdForIsbn(isbn.isbn13) != null) {
            bulkDone()

            return
        }

        // Counted just before the network lookup, so the early returns above never touch the
        // count; the finally block undoes it, including on the return inside the Found branch and
        // when lookup throws.
        resolving += 1
        try {
            when (val result = app.lookup.lookup(
                isbn,
            )) {
                is LookupResult.Found -> {
                    val data = result.book
                    // The second argument reports whether the library already holds a manual match
                    // for this data.
                    if (needsAddScreen(data, library.manualMatch(data) != null)) {
                        bulkDone()
                        return
                    }

                    // The session's format, else the book's own non-digital
                    // format, else paperback.
                    val format = sessionFormat
                        ?: data.format?.takeIf { !it.isDigital } ?: BookFormat.PAPERBACK
                    // Example: sessionFormat null, book format digital, keepFormat false gives
                    // PAPERBACK, then null format and null path are passed.
                    when (val added = library.addBook(
                        data,
                        sessionIsbns,
                        format = if (keepFormat) format else null,
                        path = sessionPath.takeIf { keepFormat && format.isDigital },
                    )) {
                        is AddResult.Added -> {
                            // Both lists use the new copyId as the entry id.
                            scanned = scanned + Scanned(
                                id = added.copyId,
                                title = data.title,
                                author = data.authors.joinToString(),
                                wished = false,
                            )
                            // No cover hash is known yet, only the looked-up URL.
                            recent = recent.pushed(
                                RecentScan(
                                    id = added.copyId,
                                    title = data.title,
                                    author = data.authors.joinToString(),
                                    coverUrl = data.coverUrl,
                                    coverHash = null,
                                    status = ScanStatus.Added,
                                ),
                            )
                            vibration.success()
                        }

                        is AddResult.Duplicate -> alreadyOwned(added.copyId)
                    }
                }

                is LookupResult.NotFound -> {
                    // Re-check the shelf before adding a placeholder.
                    val recheck = library.copyOnShelf(isbn.isbn13)
                    // Checked again because the shelf can change while the lookup is suspended.
                    if (recheck != null) {
                        alreadyOwned(recheck)
                    } else {
                        addPlaceholderBulk(isbn)
                    }
                }
            }
        } finally {
            resolving -= 1
        }
    }
}
