package nl.zalvoto.spinebound

/** Progress of a sync step: a label plus done and (if known) total counts. */
data class SyncProgress(val label: String, val done: Int, val total: Int?)
