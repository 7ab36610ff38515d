package nl.zalvoto.spinebound

/** State of the Hardcover sync. */
data class HardcoverSyncState(
    val enabled: Boolean = true,
    val running: Boolean = false,
    val lastSyncAt: Long? = null,
    val matched: Int = 0,
    val notInLibrary: Int = 0,
    val error: String? = null,
)
