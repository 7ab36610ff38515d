/*
 * Asks the library for the wished work id at this series number; a null result opens nothing.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesSummary

private suspend fun openBookSeriesWork(
  library: Library,
  summary: SeriesSummary,
  number: Int,
  onOpenWork: (String) -> Unit,
) {
  library.wishedWorkId(summary.series.id, number)?.let(onOpenWork)
}
