package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * Antwort des Servers auf einen Pull: die neuen Ops, der neue Cursor
 * und ob weitere Ops warten.
 */
@Serializable
data class Pulled(
    val ops: List<SyncOp>,
    val lastSeq: Long,
    val more: Boolean,
)
