package nl.zalvoto.spinebound

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.BookFilter
import nl.zalvoto.spinebound.shared.Genre

/**
 * Draws one removable chip for the genre of an active filter. Tapping it hands onChange the
 * filter without that genre.
 */
@Composable
internal fun GenreChip(
	genre: Genre,
	onChange: (BookFilter) -> Unit,
	filter: BookFilter,
) {
    val text = "${genre.label}  \u2715"
    // The action is rebuilt when the callback changes, when the filter changes, or when the genre
    // differs.
    val onRemove = remember(onChange, filter, genre) { RemoveGenreFilterAction(onChange, filter, genre) }
    SpineChip(text, true, onRemove)
}
