package nl.zalvoto.spinebound.shared

class Library(
    private val dao: LibraryDao,
) {

    /**
     * Resolves a box set: which series it collects and which work stands at
     * each whole-numbered position of that series. The series the box work is
     * already linked to wins; otherwise the book's first series hint, a
     * similar existing series, or the name taken from the box title decides.
     * The box work itself is left out of the entries. Where several works
     * share a position, one with an active copy is preferred.
     */
    suspend fun boxSetSeries(box: BookData, boxWorkId: String?): BoxSetSeries {
        val all = dao.allSeries()
        // A top-level series the box work is already linked to.
        val parent = boxWorkId?.let { id ->
            dao.seriesOfWork(id).firstNotNullOfOrNull { link ->
                all.firstOrNull { it.id == link.seriesId && it.parentSeriesId == null }
            }
        }
        val boxName = boxSetSeriesName(box.title)
        // Only look for a similar series when nothing else names one.
        val similar = if (parent == null && box.series.isEmpty() &&
            all.none { it.normalizedKey == seriesKey(boxName) && it.parentSeriesId == null }
        ) similarSeries(all, boxName, box.authors, boxWorkId) else null
        val name = parent?.name
            ?: box.series.firstOrNull()?.name
            ?: similar?.name
            ?: boxName

        // Without a stored series there are no entries to report.
        val series = parent
            ?: all.firstOrNull { it.normalizedKey == seriesKey(name) && it.parentSeriesId == null }
            ?: return BoxSetSeries(name, box.series.firstOrNull()?.totalVolumes, emptyMap())

        // Drop the box work so it never appears as one of its own volumes.
        val shelf = dao.seriesEntries(series.id).filter { it.workId != boxWorkId }
        // Only whole positions from 1 up count, so 3.0 becomes deck 3 while 2.5 and 0.0 are
        // dropped. maxBy ranks true above false, so a work with an active copy wins, and ties keep
        // the first listed.
        val byDeck = shelf
            .mapNotNull { s -> s.position?.takeIf { it >= 1.0 && it % 1.0 == 0.0 }?.let { it.toInt() to s.workId } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, works) ->
                works.mapNotNull { dao.work(it) }
                    .map { it to (dao.activeCopyId(it.id) != null) }
                    .maxBy { it.second }
            }
        // Name and total volumes come from the stored series, not the book's hint.
        return BoxSetSeries(series.name, series.totalVolumes, byDeck)
    }
}
