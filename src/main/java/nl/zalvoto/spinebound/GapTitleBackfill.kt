/*
 * Runs backfillGapTitles over the library with Hardcover, skipping series already recorded in
 * gapTitlePrefs.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BackfillResult
import nl.zalvoto.spinebound.shared.backfillGapTitles

class GapTitleBackfill(private val app: SpineboundApp) : suspend () -> BackfillResult {
    /**
     * The set passed in is read once at the start. The callback rereads the stored set before
     * adding a series, so series finished earlier in the same run stay recorded.
     */
    override suspend fun invoke(): BackfillResult = backfillGapTitles(
        app.library,
        app.hardcover,
        app.gapTitlePrefs.getStringSet(DONE_KEY, null) ?: emptySet(),
        { series ->
            app.gapTitlePrefs.edit()
                .putStringSet(DONE_KEY, (app.gapTitlePrefs.getStringSet(DONE_KEY, null) ?: emptySet()) + series)
                .apply()
        },
    )
}
