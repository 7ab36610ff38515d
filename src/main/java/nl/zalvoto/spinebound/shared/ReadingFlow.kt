/*
 * Turns a flow of reading-event lists into a flow of the current reading, one value per list.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadingFlow(private val source: Flow<List<ReadingEvent>>) : Flow<ReadingEvent?> {
    override suspend fun collect(collector: FlowCollector<ReadingEvent?>) {
        source.collect(ReadingMapCollector(collector))
    }
}
