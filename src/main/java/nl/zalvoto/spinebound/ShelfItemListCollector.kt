/*
 * Forwards each emitted value to a list collector as a one-item list.
 */
package nl.zalvoto.spinebound

import kotlinx.coroutines.flow.FlowCollector
import nl.zalvoto.spinebound.shared.ShelfItem

class ShelfItemListCollector<T>(private val collector: FlowCollector<List<ShelfItem>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a ShelfItem, null included, makes this cast throw.
        collector.emit(listOf(value as ShelfItem))
    }
}
