package nl.zalvoto.spinebound

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library

// Drag offset helpers, the lookup of the shelf and position a dragged book is dropped on, and the
// drop handling that moves the book and offers an undo.
private fun currentOffset(state: MutableState<Offset>) = state.value

private fun setCurrentOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun dragValue(state: MutableState<Drag?>) = state.value

internal fun adjustedRect(dragOffsetState: MutableState<Offset>, rect: Rect): Rect =
    rect.translate(-currentOffset(dragOffsetState))

private fun textValue(state: MutableState<String>) = state.value

private fun findDropTarget(
    shelfRects: SnapshotStateMap<String, Rect>,
    dragOffsetState: MutableState<Offset>,
    shelvesState: State<List<BookcaseShelf>?>,
    bookRects: SnapshotStateMap<String, Rect>,
    pos: Offset,
    copyId: String,
): Pair<String, Int>? {
    val entry = shelfRects.entries.firstOrNull {
        adjustedRect(dragOffsetState, it.value).contains(pos)
    } ?: return null
    val sid = entry.key
    // A null id matches the empty key, the same as in the map.
    val shelf = shelvesFrom(shelvesState)?.find { (it.id ?: "") == sid }
    val others = (shelf?.books ?: emptyList()).filter { it.item.copy.id != copyId }
    // The index counts only the other books, so the dragged copy never shifts it: the first book
    // whose center lies right of the pointer wins, e.g. pointer left of the third book's center
    // gives 2.
    var idx = others.indexOfFirst {
        val r = bookRects[it.item.copy.id]
        r != null && adjustedRect(dragOffsetState, r).center.x > pos.x
    }
    // No book lies to the right, so the copy goes after the last book with a known rect, or at the
    // end when none are measured.
    if (idx < 0) {
        val last = others.indexOfLast { bookRects[it.item.copy.id] != null }
        idx = if (last >= 0) last + 1 else others.size
    }
    return sid to idx
}

internal fun dropDrag(
    manual: Boolean,
    scope: CoroutineScope,
    shelfRects: SnapshotStateMap<String, Rect>,
    dragOffsetState: MutableState<Offset>,
    shelvesState: State<List<BookcaseShelf>?>,
    bookRects: SnapshotStateMap<String, Rect>,
    snackbar: SnackbarHostState,
    lib: Library,
    drag: Drag,
) {
    val target = findDropTarget(shelfRects, dragOffsetState, shelvesState, bookRects, drag.pos, drag.book.item.copy.id) ?: return
    // The shelf without an id is keyed by an empty string.
    val targetShelfId = if (target.first == "") null else target.first
    val toIndex = target.second
    val copyId = drag.book.item.copy.id
    val targetShelf = shelvesFrom(shelvesState)?.find { it.id == targetShelfId } ?: return
    val targetManual = targetShelf.manual
    val sameShelf = targetShelfId == drag.fromShelf
    // A drop on its own shelf only matters as a manual reorder, and the shelf without an id can't
    // be reordered.
    if (sameShelf && (!manual || targetShelfId == null)) return
    scope.launch {
        try {
            if (targetShelfId != null && manual) lib.placeOnShelf(copyId, targetShelfId, toIndex)
            else lib.moveToShelf(setOf(copyId), targetShelfId)
        } catch (e: Throwable) {
            snackbar.showSnackbar(e.message ?: "Couldn't move the book")
            return@launch
        }
        val result = snackbar.showSnackbar(
            if (sameShelf)
                "Moved on ${targetShelf.name}"
            else
                "Moved to ${targetShelf.name}",
            actionLabel = "Undo",
            duration = SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) {
            try {
                // A manual drop onto a shelf that wasn't manual is undone by resetting that
                // shelf's order before the copy goes back.
                if (targetShelfId != null && manual && !targetManual) lib.resetShelfOrder(targetShelfId)
                // The copy returns to its old index only when the source shelf has an id and was
                // manual.
                if (drag.fromShelf != null && manual && drag.fromManual) lib.placeOnShelf(copyId, drag.fromShelf, drag.fromIndex)
                else lib.moveToShelf(setOf(copyId), drag.fromShelf)
            } catch (e: Throwable) {
                // A failed undo is ignored.
            }
        }
    }
}
