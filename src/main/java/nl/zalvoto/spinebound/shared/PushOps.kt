package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** Client → Server: "Hier sind meine unsynchronisierten Ops." */
@Serializable
data class PushOps(val ops: List<SyncOp>)
