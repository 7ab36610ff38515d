package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.placeholderTitle

// Adds placeholder copies for scanned ISBNs that have no catalogue match and reports the
// outcome to the user.
private suspend fun addPlaceholder(
    app: SpineboundApp,
    vibration: ScanVibration,
    formatState: MutableState<BookFormat?>,
    ownedState: MutableState<Set<String>>,
    bulk: Boolean,
    textState: MutableState<String>,
    scannedState: MutableState<List<Scanned>>,
    recentState: MutableState<List<RecentScan>>,
    isbn: Isbn,
): Boolean {
    // With no format chosen, bulk adds fall back to paperback.
    val format = formatState.value ?: BookFormat.PAPERBACK
    // Format and text are passed only in bulk mode, and text only when that format is digital. A
    // single scan passes null for both.
    return when (val added = app.library.addPlaceholder(isbn = isbn, owned = ownedState.value, format = if (bulk) format else null, text = if (bulk && format.isDigital) textState.value else null)) {
        is AddResult.Added -> {
            // No directory entry, so the row has no title or author: the ISBN stands in for the
            // title and the author line stays blank.
            val title = placeholderTitle(isbn.isbn13)
            scannedState.value = scannedState.value + Scanned(added.copyId, title, "", manual = false)
            // Recorded as a placeholder in the recent-scans list.
            recentState.value = recentState.value.pushed(RecentScan(added.copyId, title, "", null, null, ScanStatus.Placeholder))
            vibration.success()
            true
        }
        is AddResult.Duplicate -> {
            alreadyOwned(vibration, app, recentState, added.copyId)
            // False means no copy was added, so the caller leaves its status line unchanged.
            false
        }
    }
}

private suspend fun addPlaceholderBulk(
    app: SpineboundApp,
    vibration: ScanVibration,
    formatState: MutableState<BookFormat?>,
    ownedState: MutableState<Set<String>>,
    bulk: Boolean,
    textState: MutableState<String>,
    scannedState: MutableState<List<Scanned>>,
    recentState: MutableState<List<RecentScan>>,
    statusState: MutableState<String>,
    isbn: Isbn,
) {
    // The status line is set only for a new copy. A duplicate goes through alreadyOwned instead.
    if (addPlaceholder(app, vibration, formatState, ownedState, bulk, textState, scannedState, recentState, isbn)) {
        statusState.value = "No match for ${isbn.isbn13}. Added as a placeholder."
    }
}
