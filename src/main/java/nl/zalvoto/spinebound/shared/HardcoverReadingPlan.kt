package nl.zalvoto.spinebound.shared

/**
 * The reconcile plan: what to write and what to delete so the stored events
 * mirror the book's Hardcover reads.
 */
data class HardcoverReadingPlan(
    /** Planned events that differ from the stored ones. */
    val upserts: List<ReadingEvent>,
    /** Ids of stored events to delete. */
    val deletes: List<String>,
) {
    /**
     * True when nothing needs writing or deleting.
     */
    val isEmpty: Boolean get() = upserts.isEmpty() && deletes.isEmpty()
}
