package nl.zalvoto.spinebound.shared

/** One read of a work, or a standing intent. Reading history is a log of these. */
data class ReadingEvent(
    val id: String = newId(),
    /** Whose read this is; the functions in Reading.kt derive each member's current shelf from these. */
    val memberId: String,
    /** The work being read. */
    val workId: String,
    val status: ReadingStatus,
    /** When the read began. */
    val startedAt: EpochMillis? = null,
    /** When the read finished (or was abandoned). */
    val endedAt: EpochMillis? = null,
    /** Rating in quarter stars. */
    val ratingQuarters: Int? = null,
    /** Which of the reader's copies this read used, if known. */
    val format: BookFormat? = null,
)
