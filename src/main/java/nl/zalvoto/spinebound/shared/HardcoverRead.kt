package nl.zalvoto.spinebound.shared

/**
 * A reading of a book as the reader's Hardcover account hands it back. [startedAt] and
 * [finishedAt] may be unknown.
 */
data class HardcoverRead(
    val id: Long,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
)
