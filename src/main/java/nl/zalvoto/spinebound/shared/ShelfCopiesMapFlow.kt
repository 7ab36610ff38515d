package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of shelf counts to a lookup from shelf id to its
 * number of copies.
 */
class ShelfCopiesMapFlow(private val upstream: Flow<List<ShelfCount>>) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        // A duplicate shelf id keeps the copies of its last entry in the list.
        upstream.collect { counts -> collector.emit(counts.associate { it.shelfId to it.copies }) }
    }
}
