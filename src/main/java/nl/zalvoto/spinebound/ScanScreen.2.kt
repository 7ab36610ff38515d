package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.firstOrNull
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.LookupResult
import nl.zalvoto.spinebound.shared.effectiveCover

// This file holds the second part of the ScanScreen top-level functions. It covers reading and
// writing the screen's state holders, resolving a scanned ISBN against the library and lookup
// services, and recording an item that is already owned.
// Used here, declared in other parts:
//   fun needsAddScreen(book: BookData, manualMatch: Boolean): Boolean
//   internal fun setScanState(state: MutableState<ScanState>, value: ScanState)
//   internal fun setRecentScans(state: MutableState<List<RecentScan>>, value: List<RecentScan>)
private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readScanState(state: MutableState<ScanState>): ScanState = state.value

internal fun readScanned(state: MutableState<List<Scanned>>): List<Scanned> = state.value

internal fun readSeenCodes(state: MutableState<Set<String>>): Set<String> = state.value

private fun readBookFormat(state: MutableState<BookFormat>): BookFormat = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFourthFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFourthFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Resolves a scanned ISBN. An unlinked copy already on a shelf routes to [Route.Add]; a copy
 * already on a shelf shows as [ScanState.Seen]; an open wish for the ISBN routes to [Route.Add].
 * Past those, the ISBN is looked up: a hit that needs the Add screen routes there, any other hit
 * shows as [ScanState.Found]. A miss shows a shelved copy as [ScanState.Seen] if there is one,
 * else [ScanState.NotFound].
 */
private suspend fun resolve(
    app: SpineboundApp,
    vibration: ScanVibration,
    onAdd: (Route.Add) -> Unit,
    scanState: MutableState<ScanState>,
    isbn: Isbn,
) {
    val library = app.library

    // An unlinked copy of this ISBN is already on a shelf: hand over to Add.
    if (library.unlinkedOnShelf(isbn.isbn13)) {
        // This check runs before copyOnShelf, so an unlinked shelved copy routes to Add and never
        // shows as Seen.
        rejectAndAddRoute(vibration, onAdd, isbn)
        return
    }

    // Shelved already: show that copy instead.
    library.copyOnShelf(isbn.isbn13)?.let { owned ->
        vibration.reject()
        setScanState(scanState, ScanState.Seen(owned))
        return
    }

    // A wish for this ISBN goes straight to Add.
    if (library.wishIdForIsbn(isbn.isbn13) != null) {
        rejectAndAddRoute(vibration, onAdd, isbn)
        return
    }

    // Lookup runs only after every library check has passed, so an ISBN that is shelved or wished
    // for never reaches the lookup service.
    when (val result = app.lookup.lookup(isbn)) {
        is LookupResult.Found -> {
            // A manual match for the found book may need the Add screen instead of the confirm card.
            if (needsAddScreen(result.book, library.manualMatch(result.book) != null)) {
                rejectAndAddRoute(vibration, onAdd, isbn)
                return
            }
            // The success tick is given only when a hit stays on this screen. Every other outcome
            // gives the reject tick.
            vibration.success()
            setScanState(scanState, ScanState.Found(result.book))
        }
        is LookupResult.NotFound -> {
            // This is reached only after the earlier copyOnShelf call found nothing. It shows Seen
            // only if a copy turned up while the lookup was suspended.
            library.copyOnShelf(isbn.isbn13)?.let { owned ->
                vibration.reject()
                setScanState(scanState, ScanState.Seen(owned))
                return
            }
            vibration.reject()
            setScanState(scanState, ScanState.NotFound(isbn))
        }
    }
}

/** Gives the reject tick and routes to [Route.Add] for the scanned ISBN. */
private fun rejectAndAddRoute(
    vibration: ScanVibration,
    onAdd: (Route.Add) -> Unit,
    isbn: Isbn,
) {
    vibration.reject()
    // The route always carries the 13-digit form, whatever form was scanned.
    onAdd(Route.Add(isbn.isbn13))
}

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

internal fun readRecentScans(state: MutableState<List<RecentScan>>): List<RecentScan> = state.value

// Rejects the scan and, if the owned item is found, pushes it onto the recent scans as already owned.
private suspend fun alreadyOwned(
    vibration: ScanVibration,
    app: SpineboundApp,
    scans: MutableState<List<RecentScan>>,
    isbn13: String,
) {
    // The reject tick fires before the item is read, so the user feels it even when no item is
    // pushed.
    vibration.reject()
    // Only the first emission is used. If the flow completes without one, the recent scans are
    // left unchanged.
    app.library.item(isbn13).firstOrNull()?.let { item ->
        setRecentScans(
            scans,
            readRecentScans(scans).pushed(
                RecentScan(
                    isbn13 = isbn13,
                    title = item.work.title,
                    authors = item.work.authors.joinToString(),
                    coverUrl = item.effectiveCover().url,
                    coverHash = item.effectiveCover().hash,
                    status = ScanStatus.Already,
                ),
            ),
        )
    }
}

private fun readSecondText(state: MutableState<String>): String = state.value
