/*
 * Draws one series row in a lazy list with the series name, the onShelf text and an open action.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.SeriesSummary

private class SeriesItemContent(
    private val items: List<SeriesSummary>,
    private val onOpenSeries: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val summary = items[index]
    // The action is remembered on the callback and the summary, and is rebuilt only when one of
    // them changes.
    ResultRow(
      headline = summary.series.name,
      detail = summary.onShelf(),
      onClick = remember(onOpenSeries, summary) { OpenSeriesAction(onOpenSeries, summary) }
    )
  }
}
