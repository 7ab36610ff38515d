package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BackfillResult
import nl.zalvoto.spinebound.shared.backfillEditions

/** Edition backfill over the shared library, run with the app's lookup. */
class EditionBackfill(private val app: SpineboundApp) {
    /**
     * Runs with app.lookup, whereas the genre backfill uses app.backfillLookup.
     */
    suspend operator fun invoke(): BackfillResult = backfillEditions(app.library, app.lookup)
}
