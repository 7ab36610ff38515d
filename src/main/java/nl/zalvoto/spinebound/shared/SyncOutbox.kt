package nl.zalvoto.spinebound.shared

/** One entry of the local edit log awaiting upload. */
data class SyncOutbox(
    val seq: Long = 0,
    val opId: String,
    val json: String,
)
