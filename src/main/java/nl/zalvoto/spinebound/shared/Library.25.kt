package nl.zalvoto.spinebound.shared

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import kotlinx.coroutines.flow.Flow

@Suppress("TooManyFunctions")
public class Library(
    private val db: SpineboundDatabase,
) {
    internal val dao: LibraryDao = db.libraryDao()

    private val series: Flow<List<Series>> = dao.series()

    /**
     * Add a box set: [volumes] filed under [seriesName], written in one transaction.
     * Box sets themselves must be supported when [keepBox] is set.
     */
    @Suppress("LongParameterList")
    public suspend fun addBoxSet(
        seriesName: String,
        volumes: List<BoxSetVolume>,
        ownerIds: Set<String>,
        shelfId: String?,
        boxCopyId: String,
        boxData: BookData?,
        keepBox: Boolean,
    ): List<String> {
        // All checks run before the transaction opens, so bad input writes nothing.
        if (keepBox) requireBoxSets()
        require(seriesName.isNotBlank()) { "A box set needs a series name" }
        require(volumes.isNotEmpty() && volumes.none { it.book.title.isBlank() }) { "Every book needs a title" }
        return writeTransaction {
            val added = addBoxSetTransaction(boxCopyId, ownerIds, shelfId, volumes, keepBox, boxData, seriesName)
            added
        }
    }

    /**
     * Delete the legacy placeholder works and return their titles.
     */
    public suspend fun removeLegacyPlaceholders(): List<String> = writeTransaction {
        // Titles are read before the deletes in the same transaction, so the result lists exactly
        // the works removed.
        val placeholders = dao.legacyPlaceholders()
        placeholders.forEach { dao.deleteWork(it.id) }
        placeholders.map { it.title }
    }

    /**
     * Sweep orphan series, repeating until a pass removes nothing. Returns how
     * many series were removed in all.
     */
    public suspend fun removeOrphanSeries(): Int = writeTransaction {
        var total = 0
        while (true) {
            // Passes repeat until one deletes nothing, and a count of zero or less stops the loop.
            // total sums every pass.
            val removed = dao.deleteOrphanSeries()
            total += removed
            if (removed <= 0) break
        }
        total
    }

    /**
     * Drop [workId] out of [seriesId]. The series goes if it is left empty, and a
     * work that is then in no series at all is marked as dismissed.
     */
    public suspend fun removeFromSeries(workId: String, seriesId: String) {
        writeTransaction {
            dao.removeFromSeries(workId, seriesId)
            dao.deleteSeriesIfEmpty(seriesId)
            // This runs after the removal, so the work is marked dismissed only when no series is
            // left.
            if (dao.seriesOfWork(workId).isEmpty()) dao.setSeriesDismissed(workId, dismissed = true)
        }
    }

    /** Record how many books belong to a series, or clear the record with null. */
    public suspend fun setSeriesTotal(seriesId: String, total: Int?) {
        require(total == null || total > 0) { "A total is at least 1" }
        writeTransaction {
            // Reading and upserting in one transaction keeps the copied row current.
            val series = requireNotNull(dao.series(seriesId)) { "No series $seriesId" }
            dao.upsert(listOf(series.copy(total = total)))
        }
    }

    /**
     * Merge [mergedId] into [survivorId] and return the survivor's id.
     * If [mergedId] is already gone and resolves to [survivorId], the call
     * returns at once, so a retry is safe.
     */
    public suspend fun mergeWorks(
        survivorId: String,
        mergedId: String,
        confirmTitle: String,
    ): String {
        require(survivorId != mergedId) { "A book can't be merged into itself" }
        // This check runs outside the transaction, so a retried merge returns the survivor without
        // writing. It short-circuits only when the merged work is gone and resolves to this
        // survivor; every other case goes on to merge.
        if (dao.work(mergedId) == null && survivorOf(db, mergedId) == survivorId) {
            // Already merged into this survivor.
            return survivorId
        }
        // The merge runs in an immediate transaction on the writer connection.
        return db.useWriterConnection { it.immediateTransaction { merge(survivorId, mergedId, confirmTitle) } }
    }

}
