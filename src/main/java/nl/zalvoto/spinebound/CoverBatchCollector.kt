/*
 * Turns each source batch of a cover search into loads: the batch is reported, then one coroutine
 * per new candidate URL runs findCoversStep in the shared scope, sharing the gate, seen hashes and
 * failure counter.
 */
package nl.zalvoto.spinebound

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import nl.zalvoto.spinebound.shared.CoverCandidate
import nl.zalvoto.spinebound.shared.CoverSearch

/** Reports each batch, then launches one load per candidate whose URL has not been seen yet. */
internal class CoverBatchCollector(
    private val scope: CoroutineScope,
    private val gate: Semaphore,
    private val seenUrls: MutableSet<String>,
    private val seenHashes: MutableSet<String>,
    private val currentKey: String?,
    private val onTile: (CoverTile) -> Unit,
    private val onBatch: (CoverSearch.SourceBatch) -> Unit,
    private val networkFailures: Ref.IntRef,
) : FlowCollector<CoverSearch.SourceBatch> {
    override suspend fun emit(value: CoverSearch.SourceBatch) {
        // Called before any load for this batch is launched.
        onBatch(value)
        // seenUrls.add returns false for a known URL, so duplicates within and across batches
        // launch nothing.
        value.found.filter { seenUrls.add(it.url) }.forEach { candidate: CoverCandidate ->
            scope.launch { findCoversStep(gate, seenHashes, currentKey, candidate, onTile, networkFailures) }
        }
    }
}
