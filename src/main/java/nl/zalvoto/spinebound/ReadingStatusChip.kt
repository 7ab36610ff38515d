package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.ReadingStatus

/**
 * Draws one removable chip for the reading status of an active filter. Its text comes from
 * readingLabel.
 */
@Composable
internal fun ReadingStatusChip(
	status: ReadingStatus,
	onChange: (BookFilter) -> Unit,
	filter: BookFilter,
) {
    val text = "${readingLabel(status)}  \u2715"
    // The action is rebuilt when the callback changes, when the filter changes, or when the status
    // differs.
    val onRemove = remember(onChange, filter, status) { RemoveStatusFilterAction(onChange, filter, status) }
    SpineChip(text, true, onRemove)
}
