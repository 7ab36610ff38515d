/*
 * Maps an index to the key of the summary at that index; indexes outside items throw.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.SeriesSummary

private class SeriesListItemKey(
  private val key: (SeriesSummary) -> Any,
  private val items: List<SeriesSummary>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
