package nl.zalvoto.spinebound

/** One entry in the scan history. */
data class RecentScan(
    val id: String,
    val title: String,
    val author: String,
    val coverUrl: String?,
    val coverHash: String?,
    val status: ScanStatus,
    val flagged: Boolean = false,
)
