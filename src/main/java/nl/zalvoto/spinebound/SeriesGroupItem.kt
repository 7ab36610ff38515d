/*
 * Draws one series group, picked by index from items, as a SeriesRow for the group's top series.
 * The current members and the local reader's id are read from their states during composition, so
 * the row recomposes when they change. The sub-series slot is built only when the group has
 * sub-series, which are handed to SubSeriesGroupSection. Otherwise SeriesRow gets null and draws
 * nothing between its row and its divider.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesGroup

internal class SeriesGroupItem(
    private val items: List<SeriesGroup>,
    private val onOpen: (String) -> Unit,
    private val membersState: State<List<Member>>,
    private val meState: State<Member?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        SeriesRow(
            summary = group.top,
            members = membersState.value,
            myUserId = meState.value?.id,
            onClick = onOpen,
            subs = group.subs
                .takeUnless { it.isEmpty() }
                ?.let { subs ->
                    @Composable {
                        SubSeriesGroupSection(group, subs, membersState, onOpen)
                    }
                }
        )
    }
}
