/*
 * Turns a long press on a book spine into a drag. Each gesture finds the spine under the first
 * down and the shelf holding that book, then publishes a Drag through dragState once the long
 * press completes. Every later move updates the drag's position, and lifting the finger hands the
 * drag to dropDrag. dragState is reset to null when the gesture ends.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

import nl.zalvoto.spinebound.shared.Library

internal class BookcaseDragHandler(
  private val spineBounds: SnapshotStateMap<String, Rect>,
  private val origin: MutableState<Offset>,
  private val current: State<List<BookcaseShelf>?>,
  private val dragState: MutableState<Drag?>,
  private val ordered: Boolean,
  private val scope: CoroutineScope,
  private val shelfBounds: SnapshotStateMap<String, Rect>,
  private val snackbar: SnackbarHostState,
  private val library: Library
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // The down is left unconsumed; events are only consumed once a drag has started.
    awaitEachGesture {
      val down = awaitFirstDown(requireUnconsumed = false)
      // The first spine whose adjustedRect contains the down wins. If none matches, this gesture
      // is ignored and the next is awaited.
      val hitId = spineBounds.entries
        .firstOrNull { adjustedRect(origin, it.value).contains(down.position) }?.key
        ?: return@awaitEachGesture
      val shelf = shelvesFrom(current)?.firstOrNull { shelf ->
        shelf.books.any { it.item.copy.id == hitId }
      } ?: return@awaitEachGesture
      // This is null if the pointer lifts or is consumed before the long-press timeout, so the
      // gesture ends without ever setting dragState.
      val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
      val book = shelf.books.first { it.item.copy.id == hitId }
      val drag = Drag(book, shelf.id, shelf.books.indexOf(book), shelf.manual).also {
        it.pos = longPress.position
      }
      dragState.value = drag
      do {
        // The Initial pass lets this handler see and consume moves before child handlers do.
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // If the tracked pointer vanishes from the event, the loop ends without a drop, yet
        // dragState is still cleared below.
        val change = event.changes.firstOrNull { it.id == longPress.id } ?: break
        change.consume()
        if (!change.pressed) {
          dropDrag(
            ordered, scope, shelfBounds, origin, current,
            spineBounds, snackbar, library, drag
          )
          break
        }
        drag.pos = change.position
      } while (true)
      dragState.value = null
    }
  }
}
