/*
 * Serializable list of sync operations with its sequence number and an optional restored sequence.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(val seq: Long, val ops: List<SyncOp>, val restoredSeq: Long? = null)
