/*
 * Passes the series id and volume number to wishedWorkId; onOpenWork runs only for a non-null id.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesSummary

internal suspend fun openMissingWork(
  library: Library,
  summary: SeriesSummary,
  number: Int,
  onOpenWork: (String) -> Unit,
) {
  library.wishedWorkId(summary.series.id, number)?.let(onOpenWork)
}
