package nl.zalvoto.spinebound

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filter of [HouseholdSync]'s change watch: passes only positive values on to [collector].
 */
internal class HouseholdSyncWatchChangesFilter(private val collector: FlowCollector<Int>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Zero and negative values are dropped and never reach the collector.
        if (value > 0) collector.emit(value)
    }
}
