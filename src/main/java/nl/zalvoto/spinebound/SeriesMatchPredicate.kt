/*
 * Tests summaries against a fixed filter, reading memberState on every call so the current member
 * id, or null, applies.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.State
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesSummary

internal class SeriesMatchPredicate(
  private val filter: SeriesFilter,
  private val memberState: State<Member?>,
) : (SeriesSummary) -> Boolean {
  override fun invoke(summary: SeriesSummary): Boolean =
    summary.matches(filter, memberState.value?.id)
}
