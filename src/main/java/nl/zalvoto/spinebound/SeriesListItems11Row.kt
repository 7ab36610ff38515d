package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesGroup

internal class SeriesListItems11Row(
    private val items: List<*>,
    private val onOpen: (Any?) -> Unit,
    private val membersState: State<List<Member>>,
    private val meState: State<Member?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item is not a SeriesGroup.
        val group = items[index] as SeriesGroup
        SeriesRow(
            manga = group.top,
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
