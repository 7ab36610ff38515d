package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter

/**
 * Draws one removable chip for an owner id. names maps ids to display names, and the id is kept in
 * the action.
 */
@Composable
internal fun OwnerChip(
	ownerId: String,
	names: Map<String, String>,
	onChange: (BookFilter) -> Unit,
	filter: BookFilter,
) {
    val ownerName = names[ownerId]
    // An id missing from names shows as "Owner ?  ✕". A name "x" gives "Owner x  ✕".
    val text = "Owner ${ownerName ?: "?"}  \u2715"
    // The owner id is compared by equality, so the action is rebuilt only for a new id, a new
    // callback or a different filter.
    val onRemove = remember(onChange, filter, ownerId) { RemoveOwnerFilterAction(onChange, filter, ownerId) }
    SpineChip(text, true, onRemove)
}
