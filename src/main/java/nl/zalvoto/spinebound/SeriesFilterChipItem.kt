/*
 * Draws one chip of a row of series filters, picked by index from the list the item was built
 * with. The label is the filter's name plus how many groups pass it. That count comes from
 * filtering groups with a SeriesMatchPredicate built from the filter and me. The chip is selected
 * while filterState holds this filter, and a tap writes the filter into filterState.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.SeriesGroup
import nl.zalvoto.spinebound.shared.filtered

internal class SeriesFilterChipItem(
    private val items: List<SeriesFilter>,
    private val groups: List<SeriesGroup>,
    private val me: State<Member?>,
    private val filterState: MutableState<SeriesFilter>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // The predicate is remembered per filter and me, but the count is recomputed on each
        // recomposition.
        val count = groups.filtered(
            remember(filter, me) { SeriesMatchPredicate(filter, me) }
        ).size
        SpineChip(
            label = "${filter.label} $count",
            selected = filterState.value == filter,
            onClick = remember(filterState, filter) { { filterState.value = filter } }
        )
    }
}
