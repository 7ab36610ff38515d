package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BackfillResult
import nl.zalvoto.spinebound.shared.backfillDescriptions

/** Backfills missing descriptions in the library through the app's description lookup. */
class DescriptionBackfill(private val app: SpineboundApp) : suspend () -> BackfillResult {
    /**
     * Reads app.library and app.descriptionLookup on each call, not at construction.
     */
    override suspend fun invoke(): BackfillResult = backfillDescriptions(app.library, app.descriptionLookup)
}
