package nl.zalvoto.spinebound.shared

/** A member's reading with its status, dates and rating. */
data class PlannedReading(
    val memberId: String,
    val status: ReadingStatus,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val ratingQuarters: Int? = null,
)
