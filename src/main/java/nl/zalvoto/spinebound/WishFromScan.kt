package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.WishResult

/** Wish the scanned book, flash it in the panel and return to aiming; if it is already wished,
 *  open the add screen for its ISBN instead. */
private suspend fun wishFromScan(
    app: SpineboundApp, book: BookData, fmt: BookFormat, authors: String,
    owners: Set<String>, formats: Boolean,
    scanned: () -> List<Scanned>, recent: () -> List<RecentScan>,
    onScanned: (List<Scanned>) -> Unit, onRecent: (List<RecentScan>) -> Unit,
    onScanState: (ScanState) -> Unit, onSaving: (Boolean) -> Unit, onAdd: (Route.Add) -> Unit,
) {
    // Format is sent only when formats are enabled. Wishes never carry a platform.
    when (val r = app.library.wish(
        book,
        wantedBy = owners,
        format = if (formats) fmt else null,
    )) {
        is WishResult.Wished -> {
            // The list is read through the lambda after the wish returns, so the entry joins the
            // current list rather than one captured before suspending.
            onScanned(scanned() + Scanned(r.wishId, book.title, authors, wished = true))
            onRecent(
                recent().pushed(RecentScan(r.wishId, book.title, authors, book.coverUrl, null, ScanStatus.Wished)),
            )
            onScanState(ScanState.Aiming)
        }
        is WishResult.OnShelf -> onScanState(ScanState.Seen(r.copyId))
        // A book you already want: open the add screen searching for its ISBN.
        is WishResult.AlreadyWished -> onAdd(Route.Add(isbn = book.isbn?.isbn13))
    }
    // Reached for all three outcomes, including opening the add screen, so saving is always
    // cleared.
    onSaving(false)
}
