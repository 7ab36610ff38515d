package nl.zalvoto.spinebound.shared

// Returns how many changes matched a known work.
suspend fun Library.applyHardcoverSeries(changes: List<SeriesChange>): Int = changes.count { change ->
    val work = dao.work(change.workId) ?: return@count false
    // Old series links are dropped, deleting series left empty, before relinking from the hints.
    for (link in dao.seriesOfWork(work.id)) {
        dao.removeFromSeries(work.id, link.seriesId)
        dao.deleteSeriesIfEmpty(link.seriesId)
    }
    dao.setSeriesDismissed(work.id, false)
    linkSeries(work, change.hints)
    true
}
