/*
 * Builds one tile in a lazy list of other works by the same author: a 72 dp wide clickable column
 * with the cover above the title. The class holds the shelf items and the open callback, and
 * invoke picks the item by index and builds its tile.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.shared.ShelfItem

@Suppress("FunctionName")
private class MoreByAuthorItemContent(
    private val items: List<ShelfItem>,
    private val onOpenBook: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Accessibility label for the click action, such as "Open Dune" for that title.
        val label = "Open ${item.work.title}"
        // Keyed on the callback and item, so the lambda is kept across recompositions; it opens
        // the copy id, not the work id.
        val onClick = remember(onOpenBook, item) { { onOpenBook(item.copy.id) } }
        Column(
            modifier = Modifier
                .width(72.dp)
                .clickable(
                    role = Role.Button,
                    onClickLabel = label,
                    onClick = onClick
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Authors join with ", ", so ["A", "B"] becomes "A, B".
            Cover(
                coverUrl = item.work.coverUrl,
                title = item.work.title,
                author = item.work.authors.joinToString(),
                width = 72.dp,
                height = 108.dp,
                coverFileName = item.work.coverHash
            )
            // Long titles stop at two lines and end in an ellipsis.
            Text(
                item.work.title,
                style = MaterialTheme.typography.bodySmall,
                color = Night.secondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
