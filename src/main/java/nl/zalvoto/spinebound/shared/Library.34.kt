package nl.zalvoto.spinebound.shared

class Library(db: LibraryDb) {
    private val dao: LibraryDao = db.dao()

    /** Free-text publisher/label of one physical copy; blank clears it. */
    suspend fun setCopyPublisher(copyId: String, publisher: String?) = writeTransaction {
        val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
        // Whitespace-only input is stored as null, the same as blank.
        dao.update(copy.copy(publisher = publisher?.trim()?.takeIf { it.isNotEmpty() }))
    }

    /**
     * Applies [mode] with [memberIds] to every copy in [copyIds]; copies it
     * leaves unchanged are left untouched.
     * Refuses copies that would end up with no owners.
     */
    suspend fun setOwners(copyIds: Set<String>, mode: OwnerChange, memberIds: Set<String>) {
        if (copyIds.isEmpty()) return
        writeTransaction {
            val current = dao.ownersOf(copyIds.toList())
                .groupBy({ it.copyId }, { it.memberId })
                .mapValues { it.value.toSet() }
            val next = copyIds.associateWith { id -> mode.apply(current[id].orEmpty(), memberIds) }
            // Checked for every copy before any write, so one copy left without owners aborts the
            // whole batch.
            require(next.values.all { it.isNotEmpty() }) { "A copy needs at least one owner" }
            val changed = next.filter { (id, owners) -> owners != current[id].orEmpty() }
            if (changed.isEmpty()) return@writeTransaction
            // Delete-then-insert replaces the whole owner set, but only for copies whose set
            // actually differs.
            dao.deleteOwners(changed.keys.toList())
            dao.insert(changed.flatMap { (copyId, ids) -> ids.map { CopyOwner(copyId, it) } })
        }
    }

    suspend fun setRating(memberId: String, workId: String, ratingQuarters: Int?) {
        // A null rating skips the range check and clears the rating.
        ratingQuarters?.let { require(it in Rating.range) { "ratingQuarters must be in ${Rating.range}" } }
        val current = currentReading(dao.readingsNow(memberId, workId))
        val base = current
            ?: ReadingEvent(
                memberId = memberId,
                workId = workId,
                status = ReadingStatus.READ,
                startedAt = nowMillis(),
            )
        writeTransaction {
            dao.upsert(base.copy(ratingQuarters = ratingQuarters))
            // A rating with no current reading creates a READ event, which is then logged as
            // finished.
            if (current == null) {
                log(ActivityKind.FINISHED, workId, memberId = memberId)
            }
        }
    }
}
