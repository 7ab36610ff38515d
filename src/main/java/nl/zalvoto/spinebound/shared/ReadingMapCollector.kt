package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted list of reading events to the current one. */
internal class ReadingMapCollector<T>(private val collector: FlowCollector<ReadingEvent?>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Erasure means only the List type is checked here, not its elements.
        collector.emit(currentReading(value as List<ReadingEvent>))
    }
}
