/*
 * Resolves wishedWorkId for the summary's series and number, and calls onOpenWork only when an id
 * comes back.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesSummary

private suspend fun openSeriesDetailWork(
  library: Library,
  summary: SeriesSummary,
  number: Int,
  onOpenWork: (String) -> Unit,
) {
  library.wishedWorkId(summary.series.id, number)?.let(onOpenWork)
}
