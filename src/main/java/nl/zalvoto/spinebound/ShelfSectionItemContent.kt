/*
 * Serves as the item-content lambda of a lazy shelf list. For each index it looks up the spine
 * group and draws it through the shared spine helper, passing the drag state, callbacks, reader
 * id, digital formats and highlight along unchanged.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.BoxSet

/** Renders one shelf entry: a lone book's spine, or a slipcase holding all spines of a box set. */
internal class ShelfSectionItemContent(
    private val items: List<SpineGroup>,
    private val box: Map<String, BoxSet>,
    private val drag: Drag,
    private val onSpine: (String, Rect?) -> Unit,
    private val readerId: String,
    private val digital: Map<String, BookFormat>,
    private val onOpenBook: (String) -> Unit,
    private val highlight: String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        if (group.boxId == null) {
            // single() throws unless an unboxed group holds exactly one book.
            val book = group.books.single()
            // A lone spine gets its own copy id and its own hardcover flag.
            spine(drag, onSpine, readerId, digital, onOpenBook, highlight, book, book.item.copy.id, book.item.copy.format == BookFormat.HARDCOVER)
        } else {
            // If any one volume is hardcover, every spine in the slipcase is drawn as hardcover.
            val hardcover = group.books.any { it.item.copy.format == BookFormat.HARDCOVER }
            // Falls back to a fixed label when the box id has no entry in the map.
            val name = box[group.boxId]?.title ?: "Box set"
            Slipcase(name, Modifier.testTag("slipcase:${group.boxId}")) {
                // Each spine in the case is given the box id rather than its copy id.
                for (book in group.books) spine(drag, onSpine, readerId, digital, onOpenBook, highlight, book, group.boxId, hardcover)
            }
        }
    }
}
