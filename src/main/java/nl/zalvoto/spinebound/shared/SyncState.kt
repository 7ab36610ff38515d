package nl.zalvoto.spinebound.shared

/** A key-value pair of sync bookkeeping. */
data class SyncState(
    val k: String,
    val v: String,
)
