/*
 * Composable that draws SubSeriesGroup for a group, passing the top series id; reading
 * members.value here makes this section recompose when the member list changes.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesGroup
import nl.zalvoto.spinebound.shared.SeriesSummary

@Composable
internal fun SubSeriesGroupSection(
  group: SeriesGroup,
  subs: List<SeriesSummary>,
  members: State<List<Member>>,
  onOpen: (String) -> Unit,
) {
  SubSeriesGroup(
    group.top.series.id,
    subs,
    members.value,
    onOpen,
  )
}
