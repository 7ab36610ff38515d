package nl.zalvoto.spinebound

// Remove a wishlist entry, or undo adding a book.
internal suspend fun removeOrUndoRecentScan(app: SpineboundApp, scan: RecentScan) {
    // Any status other than Wished is undone as an added copy by its id.
    if (scan.status == ScanStatus.Wished) app.library.removeWish(scan.id) else app.library.undoAdd(scan.id)
}
