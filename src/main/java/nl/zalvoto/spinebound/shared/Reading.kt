package nl.zalvoto.spinebound.shared

/** Reads that haven't ended yet. */
private val OPEN_STATUSES = setOf(ReadingStatus.READING, ReadingStatus.PAUSED)

/** A finished read — the two cases [currentReading] falls back to when no [OPEN_STATUSES] read exists. */
private val FINISHED_STATUSES = setOf(ReadingStatus.READ, ReadingStatus.DNF)

/**
 * Chronological order over a read's own timestamps: [ReadingEvent.endedAt] if it finished,
 * [ReadingEvent.startedAt] if it only started, and a [Long.MIN_VALUE] floor if it has neither.
 * Ties broken by id so the order is total and deterministic.
 */
private val BY_DATE =
    compareBy<ReadingEvent>({ it.endedAt ?: it.startedAt ?: Long.MIN_VALUE }, { it.id })

/**
 * A member's own shelf, derived from their events. In order: the latest read that is *reading* or
 * *paused*; else the last *want* in the list; else the latest finished read (read or DNF); else null.
 */
fun currentReading(events: List<ReadingEvent>): ReadingEvent? =
    events.filter { it.status in OPEN_STATUSES }.maxWithOrNull(BY_DATE)
        ?: events.lastOrNull { it.status == ReadingStatus.WANT }
        ?: events.filter { it.status in FINISHED_STATUSES }.maxWithOrNull(BY_DATE)

/**
 * Every shelved work for the whole household: one current read per (member, work) pair.
 */
fun currentReadings(events: List<ReadingEvent>): List<ReadingEvent> =
    events.groupBy { it.memberId to it.workId }.values.mapNotNull { currentReading(it) }

/** The history: newest first, standing intents excluded. */
fun readHistory(events: List<ReadingEvent>): List<ReadingEvent> =
    events.filter { it.status != ReadingStatus.WANT }.sortedWith(BY_DATE).asReversed()

/** "Times read" = the log's count of finished reads. */
fun timesRead(events: List<ReadingEvent>): Int =
    events.count { it.status == ReadingStatus.READ }

/**
 * The log transition a status tap means, or null when the current read already has that status:
 * - no prior event: a new event; reading stamps the start; read/dnf stamp the finish
 * - an unfinished read transitions in place — it keeps its start (or gets one when it becomes
 *   reading), finishing stamps the finish
 * - a finished read that receives another finished status overwrites that status in place
 * - anything else after a finish, including `want`, creates a new event.
 */
fun statusChange(
    events: List<ReadingEvent>,
    memberId: String,
    workId: String,
    status: ReadingStatus,
    now: EpochMillis,
): ReadingEvent? {
    // The events are not filtered here, so the caller passes only this member's events for this
    // work. memberId and workId only label a fresh event.
    val current = currentReading(events)
    // Null tells the caller to write nothing, for example tapping WANT while the current read is
    // already WANT.
    if (current?.status == status) return null // already there — no transition, no event
    // In-place copies keep the current id, so they replace that event. Only the fresh branch gets
    // a new id. For example, READING started at 100 and tapped READ at now=500 keeps start 100 and
    // sets end 500. WANT to PAUSED leaves the start null. A WANT tapped after a finish becomes the
    // current read, because currentReading ranks WANT above finished reads.
    return when {
        // An existing finished read receiving another finished status overwrites in place.
        // Any other post-finish tap, including WANT, starts a reread.
        current != null && current.status in FINISHED_STATUSES && status in FINISHED_STATUSES ->
            current.copy(status = status)
        // Unfinished read transitioning in place. The start is kept; finishing stamps the end.
        current != null && current.status !in FINISHED_STATUSES ->
            current.copy(
                status = status,
                startedAt = current.startedAt ?: if (status == ReadingStatus.READING) now else null,
                endedAt = if (status in FINISHED_STATUSES) now else current.endedAt,
            )
        // No current read, or a post-finish tap: append a fresh event.
        else ->
            ReadingEvent(
                memberId = memberId,
                workId = workId,
                status = status,
                startedAt = if (status == ReadingStatus.READING) now else null,
                endedAt = if (status in FINISHED_STATUSES) now else null,
            )
    }
}
