package nl.zalvoto.spinebound.shared

class Library(private val dao: LibraryDao) {

    /**
     * Commits one staged row. [planned] is interpreted by the pure [goodreadsAction] against the
     * reading's state *now*. Overwrite is explicit per row and never means delete: readings
     * Spinebound wrote survive it.
     *
     * Only the chosen reader is written to: a reading on the wrong profile is a mistake the import
     * must never make. A row that is already committed is not committed a second time.
     */
    suspend fun commitGoodreadsRow(
        importKey: String,
        memberId: String,
        workId: String,
        planned: List<PlannedReading>,
        overwrite: Boolean,
    ): GoodreadsOutcome = writeTransaction {
        fun event(reading: PlannedReading, id: String = newId()) = ReadingEvent(
            id = id,
            memberId = reading.memberId,
            workId = workId,
            status = reading.status,
            startedAt = reading.startedAt,
            endedAt = reading.endedAt,
            ratingQuarters = reading.ratingQuarters,
        )

        val row = requireNotNull(dao.importRow(importKey)) { "No staged row $importKey" }
        // This check comes before the status check below, so committing a row twice returns
        // ALREADY instead of failing.
        if (row.status == ImportRowStatus.COMMITTED) return@writeTransaction GoodreadsOutcome.ALREADY
        require(row.status == ImportRowStatus.MATCHED || row.status == ImportRowStatus.ACCEPTED) {
            "Row $importKey is still ${row.status}"
        }
        require(planned.all { it.memberId == memberId }) {
            "A Goodreads import only writes the chosen reader's events"
        }

        // Read inside the transaction, so the plan is judged against the readings as they are at
        // commit time.
        val now = dao.readingsNow(memberId, workId)
        var action = goodreadsAction(now, planned)
        if (action is GoodreadsAction.Conflict) {
            // The row is not marked committed here, so it stays staged and can be committed again
            // later with overwrite.
            if (!overwrite) return@writeTransaction GoodreadsOutcome.KEPT
            // Explicit overwrite: the Goodreads events, alone. This deletes nothing --- the
            // readings Spinebound wrote stay.
            action = GoodreadsAction.Apply(emptyList(), action.goodreads)
        }

        if (action is GoodreadsAction.Apply) {
            action.earlier.forEach {
                dao.upsert(event(it, newId(0L)))
            }
            action.main?.let {
                dao.upsert(event(it))
            }
            // by id: it is replaced, never appended.
            action.rate?.let { dao.upsert(it) }
        }
        // Reached by every action except a refused conflict, so even a row that wrote nothing is
        // marked committed.
        dao.update(row.copy(status = ImportRowStatus.COMMITTED))
        if (action is GoodreadsAction.Apply) GoodreadsOutcome.ADDED else GoodreadsOutcome.ALREADY
    }

    /** Resolves [hints] to series and links [work] to each of them once. */
    internal suspend fun linkSeries(work: Work, hints: List<SeriesHint>) {
        // Returns before loading every series when there is nothing to link.
        if (hints.isEmpty()) return
        val normaliser = SeriesNormaliser(
            dao.allSeries(),
            dao.seriesAuthors().groupBy({ it.seriesId }) { it.authors }.mapValues { it.value.flatten() },
        )
        // Hints naming the same series link once; the first hint's position wins.
        val resolved = hints.map { hint ->
            WorkSeries(work.id, normaliser.resolve(hint, work.authors).id, hint.position)
        }.distinctBy { it.seriesId }
        dao.upsert(normaliser.changed)
        resolved.forEach { dao.upsert(it) }
    }
}
