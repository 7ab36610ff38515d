package nl.zalvoto.spinebound

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf
import kotlin.math.roundToInt

/**
 * Shelf reorder gesture. The dragged shelf keeps a live offset that follows the finger in
 * fractional rows. Whenever the finger reaches another row, the order is updated and the
 * leftover offset is carried over. On release, the new order is settled by [ShelfDragSettle].
 */
internal class ShelfDragHandler(
    private val shelf: Shelf,
    private val draggingState: MutableState<String?>,
    private val offsetState: MutableFloatState,
    private val scope: CoroutineScope,
    private val library: Library,
    private val orderState: MutableState<List<Shelf>>,
    private val rowPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDragEnd settles the order; a cancel clears the drag state and offset but leaves
        // orderState as last reordered.
        detectDragGestures(
            onDragStart = {
                draggingState.value = shelf.id
                offsetState.floatValue = 0f
            },
            onDragEnd = {
                draggingState.value = null
                offsetState.floatValue = 0f
                scope.launch { ShelfDragSettle(library, orderState.value) }
            },
            onDragCancel = {
                draggingState.value = null
                offsetState.floatValue = 0f
            },
        ) { change, drag ->
            change.consume()
            // The offset is in pixels and builds up across drag events until a row is crossed.
            offsetState.floatValue += drag.y
            val from = orderState.value.indexOfFirst { it.id == shelf.id }
            // Continuous: follow the finger to the nearest row, wherever it is (clamped to the
            // pile). When the target row differs, slide-swap and carry the leftover so the shelf
            // doesn't jump back by a row.
            val to = (from + (offsetState.floatValue / rowPx).roundToInt()).coerceIn(0, orderState.value.lastIndex)
            if (to != from) {
                // Removing first shifts the later indices, so to is the shelf's index in the
                // resulting list.
                val moved = orderState.value.toMutableList().apply { add(to, removeAt(from)) }
                orderState.value = moved
                // Example: with rowPx 40, an offset of 50 rounds to one row down; the offset
                // becomes 10, so the shelf stays under the finger.
                offsetState.floatValue -= (to - from) * rowPx
            }
        }
    }
}

/** Settles a finished shelf drag: the shelves take the order they now stand in. */
internal suspend fun ShelfDragSettle(library: Library, order: List<Shelf>) {
    library.reorderShelves(order.map { it.id })
}
