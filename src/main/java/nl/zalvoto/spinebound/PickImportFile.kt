package nl.zalvoto.spinebound

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nl.zalvoto.spinebound.shared.GoodreadsSummary
import nl.zalvoto.spinebound.shared.Importer

/**
 * Handle the file picker's result: stage the export (starting the background
 * worker for Bookshelf exports), then advance the wizard to the next step.
 */
internal suspend fun pickImportFile(
    uri: Uri,
    importer: Importer,
    context: Context,
    source: MutableState<ImportSource>,
    readerId: MutableState<String?>,
    goodreadsSummary: MutableState<GoodreadsSummary?>,
    step: MutableIntState,
) {
    // File reading stays off the main thread. A null result becomes an IllegalStateException.
    val csv = withContext(Dispatchers.IO) {
        readCsv(context, uri)
    } ?: error("Couldn't open the file")
    // Fall back to a generic name when the URI has no path segment.
    val filename = uri.lastPathSegment ?: "export.csv"
    if (source.value == ImportSource.GOODREADS) {
        // Goodreads staging needs a chosen reader and throws when none is set.
        importer.stageGoodreads(csv, filename, requireNotNull(readerId.value))
        // Clears any earlier summary so a stale result isn't shown.
        goodreadsSummary.value = null
    } else {
        val id = importer.stageBookshelf(csv, filename)
        ImportWorker.start(context, id)
    }
    // Only reached after staging succeeded. Any throw above leaves the wizard on its current step.
    step.intValue = 1
}
