package nl.zalvoto.spinebound.shared

suspend fun Library.applyHardcoverBook(memberId: String, workId: String, book: HardcoverUserBook): Boolean {
    val plan = hardcoverReadingPlan(memberId, workId, book, dao.readingsNow(memberId, workId))
    for (s in plan.deletes) dao.deleteReadingEvent(s)
    for (event in plan.upserts) dao.upsert(event)
    // Reports whether the plan was non-empty, not whether rows changed.
    return !plan.isEmpty
}
