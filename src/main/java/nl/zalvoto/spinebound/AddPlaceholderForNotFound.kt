/*
 * Records an ISBN that was not found as a placeholder, then returns the scanner to aiming and
 * clears saving, both only after the placeholder call completes.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFormat

// Add a placeholder for an ISBN that wasn't found, then go back to aiming.
private suspend fun addPlaceholderForNotFound(
    s: ScanState,
    app: SpineboundApp,
    vibration: ScanVibration,
    formatPick: BookFormat,
    owners: Set<String>,
    formats: Boolean,
    platform: String?,
    scanned: List<Scanned>,
    recent: List<RecentScan>,
    onScanned: (List<Scanned>) -> Unit,
    onRecent: (List<RecentScan>) -> Unit,
    onScanState: (ScanState) -> Unit,
    onSaving: (Boolean) -> Unit,
) {
    // Precondition: s must be NotFound, otherwise the cast throws.
    addPlaceholder((s as ScanState.NotFound).isbn, app, vibration, formatPick, owners, formats, platform, scanned, recent, onScanned, onRecent)
    onScanState(ScanState.Aiming)
    onSaving(false)
}
