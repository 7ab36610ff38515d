package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter

/**
 * Draws one removable chip for a tag id. tagNames maps ids to display names, and the id is kept in
 * the action.
 */
@Composable
internal fun TagChip(
	tagId: String,
	tagNames: Map<String, String>,
	onChange: (BookFilter) -> Unit,
	filter: BookFilter,
) {
    val tagName = tagNames[tagId]
    // An id missing from tagNames shows as "#?  ✕" instead of failing. A name "x" gives
    // "#x  ✕".
    val text = "#${tagName ?: "?"}  \u2715"
    // The tag id is compared by equality, so an equal id keeps the cached action. The
    // action is rebuilt when the callback changes or the filter changes.
    val onRemove = remember(onChange, filter, tagId) { RemoveTagFilterAction(onChange, filter, tagId) }
    SpineChip(text, true, onRemove)
}
