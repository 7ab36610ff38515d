package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BackfillResult
import nl.zalvoto.spinebound.shared.backfillGapTitles

class GapTitleBackfill(private val app: SpineboundApp) : suspend () -> BackfillResult {
    override suspend fun invoke(): BackfillResult = backfillGapTitles(
        app.library,
        app.hardcover,
        app.gapTitlePrefs.getStringSet("askedSeries", null) ?: emptySet(),
        { series ->
            app.gapTitlePrefs.edit()
                .putStringSet("askedSeries", (app.gapTitlePrefs.getStringSet("askedSeries", null) ?: emptySet()) + series)
                .apply()
        },
    )
}
