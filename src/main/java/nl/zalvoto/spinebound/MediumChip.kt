package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.Medium

/**
 * Draws one removable chip for the medium of an active filter. Tapping it hands onChange the
 * filter without that medium.
 */
@Composable
internal fun MediumChip(
	medium: Medium,
	onChange: (BookFilter) -> Unit,
	filter: BookFilter,
) {
    val mediumLabel = medium.label()
    // A label "X" renders as "X  ✕": two spaces, then U+2715.
    val text = "${mediumLabel}  \u2715"
    // The action is rebuilt when the callback changes, when the filter changes, or when the medium
    // changes.
    val onRemove = remember(onChange, filter, medium) { RemoveFormatFilterAction(onChange, filter, medium) }
    SpineChip(text, true, onRemove)
}
