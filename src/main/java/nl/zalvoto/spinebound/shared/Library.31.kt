package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

// repository for the Spine Bound library
class Library(
    private val dao: LibraryDao,
    cameras: CameraCounter,
) {
    /**
     * The member's shelves in their saved order, each with its logged copies; copies of works the
     * member owns come first.
     */
    val shelves: Flow<List<Shelf>> =
        combine(dao.shelves(), dao.copies(), dao.memberCopies(), hydrate.works) { shelves, allCopies, mine, works ->
            val workById = works.associateBy { it.id }
            val copiesByShelf = allCopies.groupBy { it.shelfId }
            // Counts all copies per work. Example: 3 copies of a work, 1 owned by the member,
            // gives otherCopies = 2.
            val totalByWork = allCopies.groupingBy { it.workId }.eachCount()
            val ownedByWork = mine.groupingBy { it.workId }.eachCount()
            // Shelves go by position. Copies within a shelf go owned works first, then wishlist
            // copies (false sorts before true), then by placement.
            shelves.sortedBy { it.position }.map { shelf ->
                val shelfCopies = copiesByShelf[shelf.id].orEmpty().sortedWith(
                    compareBy<Copy> { copy -> !(ownedByWork[copy.workId] ?: 0 > 0) }
                        .thenBy { copy -> !copy.fromWishlist }
                        .thenBy { copy -> copy.placement },
                )
                // Copies whose work is not in the works list are left out of the shelf.
                val copies = shelfCopies.mapNotNull { copy ->
                    workById[copy.workId]?.let { work ->
                        Volume(
                            copy = copy,
                            book = work.toBook(),
                            work = work,
                            ownedByMember = (ownedByWork[copy.workId] ?: 0) > 0,
                            otherCopies = (totalByWork[copy.workId] ?: 0) - (ownedByWork[copy.workId] ?: 0),
                            cameras = cameras.get(copy.copyLabel),
                        )
                    }
                }
                Shelf(shelf, copies)
            }
        }

    /** Member's copy count per shelf. */
    val shelfCounts: Flow<Map<String, Int>> = dao.memberCopies()
        .map { copies -> copies.groupingBy { it.shelfId }.eachCount() }

    /**
     * Record a reading status for a member's work, unless it already says that. Entering READING or
     * READ logs the matching activity (with no detail); returns null when nothing was logged.
     */
    suspend fun setStatus(memberId: String, workId: String, status: ReadingStatus): Unit? = writeTransaction {
        // Read inside the write transaction so the change check and the upsert see the same
        // readings.
        val readings = dao.readingsNow(memberId, workId)
        val event = statusChange(readings, memberId, workId, status, nowMillis())
            ?: return@writeTransaction null
        dao.upsert(event)
        // Compared against the readings fetched before the upsert, so an activity is logged only
        // when the current reading's status changes to READING or READ.
        val kind = if (currentReading(readings)?.status != event.status) {
            when {
                event.status == ReadingStatus.READING -> ActivityKind.STARTED
                event.status == ReadingStatus.READ -> ActivityKind.FINISHED
                else -> null
            }
        } else {
            null
        }
        kind ?: return@writeTransaction null
        log(kind, workId, memberId = memberId)
    }

    /** Drop the member's current reading of a work, unless it is a finished (READ or DNF) one. */
    suspend fun clearStatus(memberId: String, workId: String) {
        writeTransaction {
            val current = currentReading(dao.readingsNow(memberId, workId)) ?: return@writeTransaction
            // Finished readings (READ or DNF) are kept, so this never erases a completed read.
            if (current.status != ReadingStatus.READ && current.status != ReadingStatus.DNF) {
                dao.deleteReadingEvent(current.id)
            }
        }
    }

    suspend fun saveRead(event: ReadingEvent) {
        writeTransaction {
            dao.upsert(event)
        }
    }

    suspend fun deleteRead(id: String) {
        writeTransaction {
            dao.deleteReadingEvent(id)
        }
    }

    /** Set or clear the rating of a read, in quarter stars. */
    suspend fun rateRead(id: String, ratingQuarters: Int?) {
        // Null clears the rating and skips the range check.
        if (ratingQuarters != null) {
            require(ratingQuarters in Rating.range) { "ratingQuarters must be in ${Rating.range}" }
        }
        writeTransaction {
            val event = requireNotNull(dao.readingEvent(id)) { "No read $id" }
            // An unchanged rating causes no write.
            if (event.ratingQuarters != ratingQuarters) {
                dao.upsert(event.copy(ratingQuarters = ratingQuarters))
            }
        }
    }

    /** Works with at least one copy in the library that don't still need their details filled in. */
    suspend fun libraryWorks(): List<Work> {
        // Set for constant-time membership checks in the filter below.
        val workIds = dao.copiesNow().mapTo(HashSet()) { it.workId }
        return dao.allWorks().filter { it.id in workIds && !it.needsDetails }
    }

    suspend fun applyHardcoverBook(memberId: String, workId: String, book: HardcoverUserBook): Boolean =
        writeTransaction {
            val event = hardcoverReading(dao.readingsNow(memberId, workId), memberId, workId, book)
                ?: return@writeTransaction false
            dao.upsert(event)
            true
        }

    suspend fun backfillHardcoverStarts(memberId: String, workId: String, book: HardcoverUserBook): Boolean =
        writeTransaction {
            val starts = hardcoverStarts(dao.readingsNow(memberId, workId), memberId, workId, book)
            // Nothing to backfill writes nothing and reports false.
            if (starts.isEmpty()) return@writeTransaction false
            starts.forEach { dao.upsert(it) }
            true
        }

    /** Replace the owners of a copy. */
    suspend fun setOwners(copyId: String, ownerIds: Set<String>) {
        // Checked before the transaction so an empty set never clears the owners.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        writeTransaction {
            // Delete and insert run in one transaction, so readers never see the copy with no
            // owners or with the old and new owners mixed.
            dao.deleteOwners(copyId)
            dao.insert(ownerIds.map { CopyOwner(copyId, it) })
        }
    }
}
