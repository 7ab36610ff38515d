package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.OnlineOpen

// Open a tapped online-catalog result. If it is already on the shelf, open
// that copy. If it maps to a work, open the work. Otherwise hand the book to
// the online opener.
private suspend fun openBookOnline(
    library: Library,
    book: BookData,
    onOpenBook: (String) -> Unit,
    onOpenWork: (String) -> Unit,
    onOpenOnline: (BookData) -> Unit,
) {
    // Exactly one callback runs per tap, chosen only by what findOnline returns.
    when (val open = library.findOnline(book)) {
        is OnlineOpen.OnShelf -> onOpenBook(open.copyId)
        is OnlineOpen.Work -> onOpenWork(open.workId)
        // With no shelf or work match, the book itself goes online.
        null -> onOpenOnline(book)
    }
}
