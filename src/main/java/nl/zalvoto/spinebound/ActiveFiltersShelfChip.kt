/*
 * Renders one removable chip per filtered shelf id, labelled with that shelf's display name, whose
 * click drops the shelf from the filter.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter

// Chip for one active shelf filter; clicking it removes that shelf from the filter.
class ActiveFiltersShelfChip(
    private val items: List<String>,
    private val shelfNames: Map<String, String>,
    private val onChange: (BookFilter) -> Unit,
    private val filter: BookFilter,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val shelf = items[index]
        // An id missing from shelfNames shows as "?"; for example, id s1 mapped to Attic gives
        // "Shelf: Attic  ✕".
        val label = "Shelf: ${shelfNames[shelf] ?: "?"}  \u2715"
        val onClick = remember(onChange, filter, shelf) { RemoveShelfFilterAction(onChange, filter, shelf) }
        SpineChip(label, true, onClick)
    }
}
