package nl.zalvoto.spinebound

/** State of the Hardcover sync. */
data class HardcoverSyncState(
    /** On by default; respects explicit opt-out. */
    val enabled: Boolean = true,
    val running: Boolean = false,
    /** Epoch millis of the last pass, failed or not. */
    val lastSyncAt: Long? = null,
    val matched: Int = 0,
    val notInLibrary: Int = 0,
    /** Last failure, phrased for a human. Null once a pass lands cleanly. */
    val error: String? = null,
)
