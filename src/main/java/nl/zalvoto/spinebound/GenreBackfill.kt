package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BackfillResult
import nl.zalvoto.spinebound.shared.backfillGenres

/** Genre backfill over the shared library, run with the backfill lookup. [retryEmpty] is
 * forwarded to [backfillGenres]. */
class GenreBackfill(private val app: SpineboundApp, private val retryEmpty: Boolean) {
    /**
     * Uses app.backfillLookup rather than app.lookup; retryEmpty is passed through unchanged.
     */
    suspend operator fun invoke(): BackfillResult =
        backfillGenres(app.library, app.backfillLookup, retryEmpty)
}
