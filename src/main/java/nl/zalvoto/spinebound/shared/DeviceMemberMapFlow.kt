package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of device claims to a lookup from device id to the
 * id of the member that claimed it.
 */
class DeviceMemberMapFlow(private val upstream: Flow<List<DeviceClaim>>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // If a device id appears twice in one list, the later claim's member wins.
        upstream.collect { claims -> collector.emit(claims.associate { it.deviceId to it.memberId }) }
    }
}
