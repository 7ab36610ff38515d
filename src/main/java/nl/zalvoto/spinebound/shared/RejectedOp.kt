package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** A rejected op and its error. */
@Serializable
data class RejectedOp(val opId: String, val error: String)
