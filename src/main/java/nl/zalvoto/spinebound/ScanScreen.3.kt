/*
 * Glue for a camera scanning screen. Camera frames pass through ML Kit, which only looks for
 * EAN-13 codes, and reach onCode. In bulk mode onCode hands each accepted ISBN to scanOnCodeFirst.
 * In single mode it runs a state machine through ScanState and scanOnCodeSecond. Button and
 * recent-scan handlers launch suspend helpers on a caller-supplied CoroutineScope, and all screen
 * state lives in MutableState holders owned by the caller. startBarcodeAnalysis must run inside a
 * DisposableEffect so its cleanup fires when the effect leaves composition.
 */
package nl.zalvoto.spinebound

import android.content.Context
import androidx.camera.view.LifecycleCameraController
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Member

/**
 * Both buttons take weight 1f, so they split the row evenly. Each click sets adding to true
 * synchronously, before the coroutine starts, and passes the same adding holder on to the launched
 * helper.
 */
@Composable
private fun FlowRowScope.ScanAddActions(
    enabled: Boolean,
    scope: CoroutineScope,
    app: SpineboundApp,
    book: BookData,
    ownerIds: MutableState<Set<String>>,
    format: BookFormat,
    queue: Boolean,
    starRating: MutableState<Int>,
    finishedDate: MutableState<String?>,
    notes: String,
    startedDate: MutableState<String?>,
    onAdd: (Route) -> Unit,
    adding: MutableState<Boolean>,
    rereads: MutableState<Boolean?>,
) {
    PillButton(
        text = "Add to shelf",
        modifier = Modifier.weight(1f),
        enabled = enabled,
        onClick = {
            adding.value = true
            scope.launch {
                scanAddToShelf(
                    app, book, format, notes, ownerIds,
                    queue, starRating, finishedDate, startedDate,
                    rereads, adding,
                )
            }
        },
    )
    PillOutlinedButton(
        text = "Add to wishlist",
        modifier = Modifier.weight(1f),
        enabled = enabled,
        onClick = {
            adding.value = true
            scope.launch {
                scanAddToWishlist(
                    app, book, format, notes, onAdd,
                    ownerIds, queue, finishedDate, startedDate,
                    rereads, adding,
                )
            }
        },
    )
}

/**
 * Gives reject feedback through the vibration helper first, then sends the user to the Add route
 * prefilled with the captured code's ISBN-13.
 */
private fun rejectBulkScan(
    vib: ScanVibration,
    onAdd: (Route) -> Unit,
    captured: Isbn,
) {
    vib.reject()
    onAdd(Route.Add(isbn = captured.isbn13))
}

private fun onCode(
    bulk: Boolean,
    debounce: ScanDebounce,
    scope: CoroutineScope,
    scannedSet: MutableState<Set<String>>,
    app: SpineboundApp,
    vib: ScanVibration,
    onAdd: (Route) -> Unit,
    scanned: MutableState<List<Scanned>>,
    incognito: MutableState<Boolean>,
    lastScanSnapshot: MutableState<ScanState>,
    quickAdd: Boolean,
    consecutiveWrongRereads: MutableState<Int>,
    lastPossibleRereadCopyId: MutableState<String?>,
    dialogBook: MutableState<BookData?>,
    state: MutableState<ScanState>,
    raws: List<String>,
) {
    // Bulk mode accepts frames whatever the current ScanState is, leaving filtering to
    // debounce.acceptFrame. That call gets 1500L along with the current time in milliseconds, and
    // a null result means the frame was not accepted.
    if (bulk) {
            val captured = debounce.acceptFrame(raws, System.currentTimeMillis(), 1500L)
            if (captured != null) {
                scope.launch {
                    scanOnCodeFirst(
                        isbn = captured,
                        app = app,
                        vib = vib,
                        onAdd = onAdd,
                        scanned = scanned,
                        incognito = incognito,
                        lastScanSnapshot = lastScanSnapshot,
                        scannedSet = scannedSet,
                        quickAdd = quickAdd,
                        consecutiveWrongRereads = consecutiveWrongRereads,
                        lastPossibleRereadCopyId = lastPossibleRereadCopyId,
                        dialogBook = dialogBook,
                    )
                }
            }
    } else {
        // A single scan only takes a new code while aiming or showing a finished result.
        val captured =
            if (state.value == ScanState.Aiming ||
                state.value is ScanState.NotFound ||
                state.value is ScanState.Seen
            ) {
                debounce.acceptFrame(raws, System.currentTimeMillis())
            } else {
                null
            }
        if (captured != null) {
            // Looking is set before the coroutine launches. Looking is not Aiming, NotFound or
            // Seen, so later frames get a null capture until scanOnCodeSecond moves the state on,
            // and one code starts only one lookup.
            state.value = ScanState.Looking(captured)
            scope.launch {
                scanOnCodeSecond(
                    isbn = captured,
                    app = app,
                    vib = vib,
                    onAdd = onAdd,
                    state = state,
                )
            }
        }
    }
}

private fun startBarcodeAnalysis(
    context: Context,
    controller: LifecycleCameraController,
    activity: MainActivity,
    onFrame: State<(List<String>) -> Unit>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // With EAN-13 as the only format, other symbologies are never reported to onFrame.
    val options = com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
        .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13)
        .build()
    val client = com.google.mlkit.vision.barcode.BarcodeScanning.getClient(options)
    // The main executor runs both the analyzer and its result callback, so onFrame runs on the
    // main thread, where the Compose state writes in onCode take place.
    val executor = androidx.core.content.ContextCompat.getMainExecutor(context)
    controller.setImageAnalysisAnalyzer(
        executor,
        androidx.camera.mlkit.vision.MlKitAnalyzer(
            listOf(client),
            androidx.camera.core.ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL,
            executor,
        ) { result ->
            val barcodes = result.getValue(client) as? List<com.google.mlkit.vision.barcode.common.Barcode>
            if (barcodes != null) {
                // Barcodes with no raw value are dropped. ifEmpty turns an empty list into null,
                // so onFrame only ever gets a non-empty list.
                val raws = barcodes.mapNotNull { it.rawValue }.ifEmpty { null }
                // onFrame is read through State on every frame, so the latest callback is used
                // rather than the one captured when analysis was set up.
                if (raws != null) onFrame.value(raws)
            }
        },
    )
    controller.bindToLifecycle(activity)
    // Cleanup unbinds the camera, removes the analyzer and closes the ML Kit client. The returned
    // result has to be what the enclosing DisposableEffect returns.
    return effectScope.onDispose {
        controller.unbind()
        controller.clearImageAnalysisAnalyzer()
        client.close()
    }
}

private fun toggleTorch(
    controller: LifecycleCameraController,
    torchOn: MutableState<Boolean>,
) {
    // The state flips first, and the new value is what enableTorch receives, so the UI and the
    // request always ask for the same torch setting.
    torchOn.value = !torchOn.value
    controller.enableTorch(torchOn.value)
}

private fun launchIsbnScanner(
    activity: MainActivity,
    onAdd: (Route) -> Unit,
) {
    // A detected EAN-13 opens Add with the text as the ISBN. Any other code opens Add with the raw
    // text as the title.
    activity.scanIsbn(
        onResult = { rawText ->
            onAdd(Route.Add(isbn = rawText))
        },
        onNotEan13 = { raw ->
            onAdd(Route.Add(title = raw))
        },
    )
}

private fun openRecentScan(
    onOpenDetail: (String) -> Unit,
    scan: RecentScan,
) {
    onOpenDetail(scan.id)
}

private fun forgetRecent(
    scope: CoroutineScope,
    app: SpineboundApp,
    scan: RecentScan,
    recentScans: MutableState<List<RecentScan>>,
) {
    scope.launch {
        scanForgetRecent(app, scan, recentScans)
    }
}

private fun removeRecentScan(
    scope: CoroutineScope,
    scanned: MutableState<List<Scanned>>,
    scan: RecentScan,
    recentScans: MutableState<List<RecentScan>>,
    app: SpineboundApp,
) {
    // Both in-memory lists drop every entry with this id right away, so the UI updates before
    // scanForgetRecentPersisted finishes in the background.
    scanned.value = scanned.value.filterNot { it.id == scan.id }
    recentScans.value = recentScans.value.filterNot { it.id == scan.id }
    scope.launch {
        scanForgetRecentPersisted(scan, app)
    }
}

private fun confirmScan(
    scope: CoroutineScope,
    adding: MutableState<Boolean>,
    current: ScanState,
    app: SpineboundApp,
    vib: ScanVibration,
    ownerIds: MutableState<Set<String>>,
    starRating: MutableState<Int>,
    queue: Boolean,
    finishedDate: MutableState<String?>,
    startedDate: MutableState<String?>,
    rereads: MutableState<Boolean?>,
    scanState: MutableState<ScanState>,
) {
    // Raising adding before the launch means the flag is already set when the click returns.
    adding.value = true
    scope.launch {
        scanConfirm(
            current, app, vib, ownerIds, starRating,
            queue, finishedDate, startedDate, rereads,
            scanState, adding,
        )
    }
}

private fun addNotFound(
    onAdd: (Route) -> Unit,
    current: ScanState,
) {
    // The cast throws unless current is ScanState.NotFound, so call this only while that state is
    // shown.
    onAdd(Route.Add(isbn = (current as ScanState.NotFound).isbn.isbn13))
}

private fun openSeenCopy(
    onOpenDetail: (String) -> Unit,
    current: ScanState,
) {
    // Same precondition as addNotFound, but current must be ScanState.Seen, whose copyId opens the
    // detail view.
    onOpenDetail((current as ScanState.Seen).copyId)
}
