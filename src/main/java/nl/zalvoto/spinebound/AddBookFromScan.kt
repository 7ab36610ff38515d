/*
 * Adds a scanned book to the library and reports the outcome through callbacks: a new copy is
 * appended to the scanned and recent lists before returning to aiming, while a duplicate switches
 * to Seen for the existing copy.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat

/** Add the scanned book with the chosen owners/format, flash it in the panel and return to aiming. */
internal suspend fun addBookFromScan(
    app: SpineboundApp, book: BookData, fmt: BookFormat, authors: String,
    owners: Set<String>, formats: Boolean, platform: String?,
    scanned: () -> List<Scanned>, recent: () -> List<RecentScan>,
    onScanned: (List<Scanned>) -> Unit, onRecent: (List<RecentScan>) -> Unit,
    onScanState: (ScanState) -> Unit, onSaving: (Boolean) -> Unit,
) {
    // Platform is sent only with formats on and a digital format.
    when (val r = app.library.addBook(
        book,
        ownerIds = owners,
        format = if (formats) fmt else null,
        platform = if (formats && fmt.isDigital) platform else null,
    )) {
        is AddResult.Added -> {
            // Read through the getter after the suspending add, so the list is current.
            onScanned(scanned() + Scanned(r.copyId, book.title, authors, wished = false))
            onRecent(
                recent().pushed(RecentScan(r.copyId, book.title, authors, book.coverUrl, null, ScanStatus.Added)),
            )
            onScanState(ScanState.Aiming)
        }
        is AddResult.Duplicate -> onScanState(ScanState.Seen(r.copyId))
    }
    onSaving(false)
}
