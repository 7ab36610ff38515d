package nl.zalvoto.spinebound

import kotlinx.coroutines.flow.firstOrNull

/** Toggle the needs-details flag on the work of a recently scanned book and mirror it in the recent list. */
internal suspend fun setRecentNeedsDetails(app: SpineboundApp, scan: RecentScan, recent: () -> List<RecentScan>, onRecent: (List<RecentScan>) -> Unit) {
    // Returns without touching the recent list if the item is gone or has no work.
    val item = app.library.item(scan.id).firstOrNull() ?: return
    val workId = item.work?.id ?: return
    app.library.setNeedsDetails(workId, !scan.flagged)
    // The new flag is the inverse of the scan's own flag, not of the stored one.
    onRecent(recent().map { if (it.id == scan.id) it.copy(flagged = !scan.flagged) else it })
}
