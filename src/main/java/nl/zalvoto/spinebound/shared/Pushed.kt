package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * Antwort des Servers auf einen Push: der neue Server-Cursor und
 * die Ops, die der Server abgelehnt hat.
 */
@Serializable
data class Pushed(
    val lastSeq: Long,
    val rejected: List<RejectedOp> = emptyList(),
)
