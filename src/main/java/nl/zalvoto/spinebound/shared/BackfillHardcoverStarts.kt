package nl.zalvoto.spinebound.shared

/**
 * Backfills start events derived from the Hardcover [book] for the member's
 * readings of the work. Returns whether any events were written.
 */
internal suspend fun Library.backfillHardcoverStarts(
    memberId: String,
    workId: String,
    book: HardcoverUserBook?,
): Boolean {
    val existing = dao.readingsNow(memberId, workId)
    val synthesized = hardcoverStartBackfill(memberId, workId, book, existing)
    // Each synthesized event is upserted one by one; nothing here rolls back earlier writes if a
    // later upsert fails.
    synthesized.forEach { dao.upsert(it) }
    // True exactly when at least one event was synthesized and upserted.
    return synthesized.isNotEmpty()
}
