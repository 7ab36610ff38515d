package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Library(
    internal val dao: LibraryDao,
) {
    val series: Flow<List<Series>> =
        dao.observeAllSeries().map { it.map(SeriesRow::toSeries) }

    suspend fun previewHardcoverSeries(
        workIds: Collection<String>,
        find: suspend (Work) -> List<SeriesHint>,
    ): SeriesPreview {
        val seriesById = dao.allSeries().associateBy { it.id }

        suspend fun sameAsFound(workId: String, found: List<SeriesHint>): Boolean {
            val current = dao.seriesOfWork(workId)
            // Matches only when both lists have the same size and every hint has a link with the
            // same normalized name, position and, if the hint gives one, total volumes.
            return found.size == current.size && found.all { hint ->
                current.any { link ->
                    val series = seriesById[link.seriesId]
                    series != null &&
                        series.normalizedKey == seriesKey(hint.name) &&
                        (hint.totalVolumes == null || series.totalVolumes == hint.totalVolumes) &&
                        link.position == hint.position
                }
            }
        }

        val changes = mutableListOf<SeriesChange>()
        val unmatched = mutableListOf<String>()
        // Unknown ids are dropped, and works still needing details are skipped without counting as
        // unmatched.
        for (work in workIds.mapNotNull { dao.work(it) }.filter { !it.needsDetails }) {
            // A failed lookup counts as finding nothing.
            val found = runCatching { find(work) }.getOrNull().orEmpty()
            if (found.isEmpty()) {
                unmatched += work.title
                continue
            }
            if (!sameAsFound(work.id, found)) changes += SeriesChange(work.id, work.title, found)
        }
        return SeriesPreview(changes, unmatched)
    }

    /**
     * Apply series found by [previewHardcoverSeries] as one transaction.
     */
    suspend fun applyHardcoverSeries(changes: List<SeriesChange>): Int =
        writeTransaction {
            for (change in changes) {
                dao.clearSeries(change.workId)
                // Old links are cleared first, so the found series replace them. This throws if
                // the work no longer exists.
                linkSeries(dao.work(change.workId)!!, change.series)
            }
            changes.size
        }

    /** Puts a work in the series with the given name, creating the series if needed. */
    suspend fun setSeries(workId: String, name: String, position: Double?) {
        require(name.isNotBlank()) { "A series needs a name" }
        writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            // Setting a series by hand undoes an earlier dismissal.
            if (work.seriesDismissed) dao.setSeriesDismissed(workId, false)
            // If no series or several series match the name, linkSeries handles it instead.
            val existing = dao.allSeries().filter { it.name.equals(name.trim(), ignoreCase = true) }
            // Reuse the one existing series with this name, ignoring case.
            existing.singleOrNull()?.let { dao.upsert(WorkSeries(workId, it.id, position)) }
                ?: linkSeries(work, listOf(SeriesHint(name.trim(), position)))
        }
    }
}
