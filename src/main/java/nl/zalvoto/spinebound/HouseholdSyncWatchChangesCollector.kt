package nl.zalvoto.spinebound

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector of [HouseholdSync]'s change watch: every value it receives requests a sync.
 */
internal class HouseholdSyncWatchChangesCollector(private val sync: HouseholdSync) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The value itself is ignored; any emission requests a sync.
        sync.requestSync()
    }
}
