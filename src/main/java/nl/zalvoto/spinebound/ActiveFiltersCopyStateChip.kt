/*
 * Renders one removable chip per active copy-state filter in a lazy list: the list calls invoke
 * with an index, which picks the state, builds its label and remembers a remove action.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.CopyState

// Chip for one active copy-state filter; clicking it removes that state from the filter.
class ActiveFiltersCopyStateChip(
    private val items: List<CopyState>,
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]
        val label = copyStateLabel(state) + "  \u2715"
        // Keyed remember reuses the action until the callback, filter or state changes.
        val onClick = remember(onChange, filter, state) { RemoveCopyStateFilterAction(onChange, filter, state) }
        SpineChip(label, true, onClick)
    }
}
