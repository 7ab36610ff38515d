/*
 * Draws one chip per tag-and-count entry of a lazy list, marking it selected against a sub-tag id
 * state shared with the caller.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import nl.zalvoto.spinebound.shared.Tag

internal class GenreScreenItem(
    private val items: List<Map.Entry<Tag, Number>>,
    private val subTag: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index i must lie within items, and the count is truncated by toInt, so 3.7 shows as
        // 3.
        val (tag, count) = items[i]
        // remember(tag) keeps the same click handler until the tag changes.
        SpineChip(
            label = "${tag.name} ${count.toInt()}",
            selected = subTag.value == tag.id,
            onClick = remember(tag) { SubTagToggle(tag, subTag) },
        )
    }
}
