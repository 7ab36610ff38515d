/*
 * Commits a staged import run and publishes the importer's summary into the matching Compose state
 * for the wizard; only the chosen source's summary is written, and the other state stays
 * untouched.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.CommitSummary
import nl.zalvoto.spinebound.shared.GoodreadsSummary
import nl.zalvoto.spinebound.shared.ImportRun
import nl.zalvoto.spinebound.shared.Importer

/**
 * Apply a reviewed import and store the resulting summary for the wizard.
 */
internal suspend fun commitImport(
    isGoodreads: Boolean,
    importer: Importer,
    run: ImportRun?,
    commitOverwrite: MutableState<Boolean>,
    goodreadsSummary: MutableState<GoodreadsSummary?>,
    bookshelfSummary: MutableState<CommitSummary?>,
) {
    if (isGoodreads) {
        // requireNotNull throws IllegalArgumentException when no run is staged, before anything is
        // committed.
        val summary = importer.commitGoodreads(requireNotNull(run).id, commitOverwrite.value)
        goodreadsSummary.value = summary
    } else {
        val summary = importer.commit(requireNotNull(run).id)
        bookshelfSummary.value = summary
    }
}
