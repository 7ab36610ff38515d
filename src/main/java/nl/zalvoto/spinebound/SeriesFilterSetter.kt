/*
 * A reusable no-argument callback that writes its fixed filter into the shared Compose state.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

internal class SeriesFilterSetter(
  private val filter: SeriesFilter,
  private val filterState: MutableState<SeriesFilter>,
) : () -> Unit {
  override fun invoke() { filterState.value = filter }
}
