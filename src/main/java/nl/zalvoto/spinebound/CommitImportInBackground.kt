package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import nl.zalvoto.spinebound.shared.CommitSummary
import nl.zalvoto.spinebound.shared.GoodreadsSummary
import nl.zalvoto.spinebound.shared.ImportRun
import nl.zalvoto.spinebound.shared.Importer

/**
 * The write phase of an import. It runs under `NonCancellable` so that leaving
 * the screen doesn't interrupt a half-written commit; the busy flag is cleared
 * once the write settles, whether it succeeded or failed.
 */
internal suspend fun commitImportInBackground(
    isGoodreads: Boolean,
    importer: Importer,
    run: ImportRun?,
    commitOverwrite: MutableState<Boolean>,
    goodreadsSummary: MutableState<GoodreadsSummary?>,
    bookshelfSummary: MutableState<CommitSummary?>,
    phaseRunning: MutableState<Boolean>,
) {
    try {
        // NonCancellable only shields the write from cancellation. A commit that throws still
        // propagates out of this function.
        withContext(NonCancellable) {
            commitImport(
                isGoodreads = isGoodreads,
                importer = importer,
                run = run,
                commitOverwrite = commitOverwrite,
                goodreadsSummary = goodreadsSummary,
                bookshelfSummary = bookshelfSummary,
            )
        }
    } finally {
        // Runs after success or failure, so the wizard never stays busy. Any exception still
        // reaches the caller after this.
        phaseRunning.value = false
    }
}
