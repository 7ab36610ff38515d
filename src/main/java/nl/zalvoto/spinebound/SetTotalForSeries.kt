/*
 * Forwards a series total to the library by series id; a null total is passed unchanged.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesSummary

internal suspend fun setTotalForSeries(
  library: Library,
  summary: SeriesSummary,
  total: Int?,
) {
  library.setSeriesTotal(summary.series.id, total)
}
