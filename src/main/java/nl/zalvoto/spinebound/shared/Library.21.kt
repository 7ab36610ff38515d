package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

public class Library(
    private val dao: LibraryDao,
) {
    val series: Flow<List<Series>> = dao.allSeries()

    /**
     * Links a series to every library work that has none yet and isn't dismissed
     * as "not a series". Hints come from [hardcover], which is called for at most
     * [maxHardcover] works per pass (a failing call counts as no hints). Otherwise
     * they come from the work's title, or from a numbered title stem shared with
     * other works. Never overrides existing series links, and respects a
     * "not a series" dismissal.
     */
    public suspend fun detectSeries(
        hardcover: (suspend (Work) -> List<SeriesHint>)? = null,
        maxHardcover: Int = 2,
    ): SeriesDetection {
        val pending = libraryWorks().filter { !it.seriesDismissed && dao.seriesOfWork(it.id).isEmpty() }
        // Stems are taken from the whole pending list before any linking, so every work in this
        // pass sees the same stems.
        val stems = numberedStems(pending)
        var network = 0
        var detected = 0
        for (work in pending) {
            // The budget counts attempted calls, so a call that fails or returns nothing still
            // uses up one of the maxHardcover slots.
            val hc = if (hardcover != null && network < maxHardcover) {
                network++
                runCatching { hardcover(work) }.getOrNull().orEmpty()
            } else {
                emptyList()
            }
            // Title and stem hints are a fallback, used only when hardcover was skipped or gave no
            // hints. The title guess wins over the stem, so there is at most one fallback hint.
            val hints = hc.ifEmpty {
                listOfNotNull(inferSeriesFromTitle(work.title)?.second ?: stems[work.id])
            }
            if (hints.isEmpty()) continue
            val linked = writeTransaction {
                // Re-check inside the transaction before linking.
                if (dao.seriesOfWork(work.id).isNotEmpty()) return@writeTransaction false
                if (dao.work(work.id)?.seriesDismissed == true) return@writeTransaction false
                linkSeries(work, hints)
                true
            }
            if (linked) detected++
        }
        return SeriesDetection(scanned = pending.size, detected = detected)
    }

    /**
     * Fill a missing series placement on one work. A work without any series
     * link is linked from [hints]; a work joined to exactly one series with no
     * position gets its number, provided some hint names the same series and
     * carries a position. Never moves anything between series, never overrides
     * an existing placement, skips works that still need details, and respects
     * a "not a series" dismissal. Returns whether anything changed.
     */
    public suspend fun fillSeries(workId: String, hints: List<SeriesHint>): Boolean = writeTransaction {
        val work = dao.work(workId) ?: return@writeTransaction false
        if (work.seriesDismissed || work.needsDetails || hints.isEmpty()) return@writeTransaction false
        val links = dao.seriesOfWork(workId)
        if (links.isEmpty()) {
            linkSeries(work, hints)
            return@writeTransaction true
        }
        // Several links, or one link that already has a position, are left unchanged.
        if (links.size != 1 || links[0].position != null) return@writeTransaction false
        val normalizedKey = dao.series(links[0].seriesId)?.normalizedKey
        val hint = hints.firstOrNull { seriesKey(it.name) == normalizedKey && it.position != null }
            ?: return@writeTransaction false
        val position = hint.position ?: return@writeTransaction false
        dao.upsert(links[0].copy(position = position))
        true
    }
}
