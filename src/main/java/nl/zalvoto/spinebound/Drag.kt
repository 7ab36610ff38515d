package nl.zalvoto.spinebound

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import nl.zalvoto.spinebound.shared.BrowseItem

/** What the user is currently dragging: the book, where it came from, and the live finger position. */
class Drag(
    val book: BrowseItem,
    val fromShelf: String?,
    val fromIndex: Int,
    val fromManual: Boolean,
) {
    /**
     * Compose state, so anything reading pos redraws as the finger moves; it stays Offset.Zero
     * until first set.
     */
    var pos by mutableStateOf(Offset.Zero)
}
