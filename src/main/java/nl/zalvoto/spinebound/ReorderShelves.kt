/*
 * Sends the library the shelf ids in the list's current order, read from order.value at call time.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Shelf

private suspend fun reorderShelves(library: Library, order: MutableState<List<Shelf>>) {
  library.reorderShelves(order.value.map { it.id })
}
