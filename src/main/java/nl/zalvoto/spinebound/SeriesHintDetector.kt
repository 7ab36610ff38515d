/*
 * Turns the app's Hardcover series lookup into a suspend function from a Work to its list of
 * SeriesHint values.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.Work

class SeriesHintDetector(private val app: SpineboundApp) : suspend (Work) -> List<SeriesHint> {
    override suspend fun invoke(work: Work): List<SeriesHint> = app.hardcoverSeriesHints(work)
}
