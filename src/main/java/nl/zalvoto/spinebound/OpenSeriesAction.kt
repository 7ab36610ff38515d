/*
 * Click action that passes the captured summary's series id, not its name, to onOpenSeries.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.SeriesSummary

internal class OpenSeriesAction(
    private val onOpenSeries: (String) -> Unit,
    private val summary: SeriesSummary
) : () -> Unit {
  override fun invoke() {
    onOpenSeries(summary.series.id)
  }
}
