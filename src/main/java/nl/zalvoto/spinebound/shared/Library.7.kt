package nl.zalvoto.spinebound.shared

// ── Shelf derivation (the "Currently" card) ───────────────────────────────────

enum class ShelfStatus { NOW, AFTER, DONE }

/**
 * The reading-order shelf position a volume occupies for one reader, set by the
 * reader's most-recent completed reading-round for the copy.
 *
 * [spineNo] is the spine position the volume sits at. [writtenRoundNo] is used
 * only for the spine-0 tie-breaking (most recently written so far wins).
 */
data class ShelfAssignment(val roundReadthroughId: String, val spineNo: Double, val writtenRoundNo: Int)

/** A card's status given the shelf it occupies. */
internal fun shelfStatusOf(shelf: ShelfAssignment?): ShelfStatus = when {
    shelf == null -> ShelfStatus.AFTER
    /**
     * A spine position of exactly 0.0 is the current read; no shelf at all means it comes later.
     */
    shelf.spineNo == 0.0 -> ShelfStatus.NOW
    else -> ShelfStatus.DONE
}

/** Whether [shelf] wins over [best] for the most-recently-written tab (both non-null). */
internal fun shelfAssignmentWins(shelf: ShelfAssignment, best: ShelfAssignment): Boolean =
    if (best.spineNo == 0.0) shelf.writtenRoundNo > best.writtenRoundNo
    else shelf.spineNo > best.spineNo

// ── Library engine ────────────────────────────────────────────────────────────

/** Which copy a lent volume has gone to — the member it's with and when it left. */
data class Lending(val borrower: String, val sinceMillis: Long)

/** A clarifying detail for collapsed editions, e.g. "large print · hardcover · autographed". */
fun List<Copy>.editionNote(): String {
    val bits = buildList {
        // Each detail appears at most once and always in this order, however many copies share it.
        if (any { it.format == BookFormat.LARGE_PRINT }) add("large print")
        if (any { it.format == BookFormat.HARDCOVER }) add("hardcover")
        if (any { it.kind == CopyKind.SIGNED }) add("autographed")
    }
    /**
     * Two plain paperbacks give "2 editions"; a hardcover plus a signed copy gives "hardcover ·
     * autographed".
     */
    return if (bits.isEmpty()) "${size} editions" else bits.joinToString(" · ")
}

/**
 * Starting "your next read" for this book as fresh plans, or empty when the book
 * has no next read. The plans are placed by a [PlanBlueprint] built from the
 * next read, the book's series and the local member.
 */
fun Work.startingPlan(localMember: String, now: Long): List<Plan> = nextRead
    ?.takeIf { it.isNotBlank() }
    ?.let { PlanBlueprint(it, seriesId, localMember).place(now) }
    .orEmpty()

class Library(private val dao: LibraryDao) {

    /**
     * What else still refers to the copy's work. The work goes along with the copy
     * only when nothing else does; an unknown copy takes nothing with it.
     */
    private suspend fun impact(copyId: String): DeleteImpact {
        val copy = dao.copy(copyId) ?: return DeleteImpact(false, emptyList())
        val localMember = dao.localMemberIdNow() ?: ""
        val reasons = buildList {
            if (dao.otherCopies(copy.workId, copyId) > 0) add("another copy")
            if (dao.wishCount(copy.workId) > 0) add("a wishlist entry")
            if (dao.readCount(copy.workId) > 0) add("reading history")
            if (dao.notesByOthers(copy.workId, localMember) > 0) add("notes by other readers")
        }
        // The work goes only when no reason was found.
        return DeleteImpact(reasons.isEmpty(), reasons)
    }

    /**
     * Deletes the copy, and its work too when nothing else refers to it.
     * Returns the cover hash of a removed work, or null when no work was removed.
     */
    suspend fun deleteForever(copyId: String): String? = writeTransaction {
        val copy = dao.copy(copyId) ?: return@writeTransaction null
        // Checked inside the same write transaction as the deletes, so the decision to drop the
        // work matches the state being deleted.
        val workGoes = impact(copyId).workGoes
        // Read before any delete so the cover hash is still available to return after the work row
        // is gone.
        val work = dao.work(copy.workId)
        dao.deleteCopy(copyId)
        if (!workGoes) return@writeTransaction null
        dao.deleteWork(copy.workId)
        // Runs only after the work is removed, since that work may have been the last one holding
        // its series.
        dao.deleteOrphanSeries()
        work?.coverHash
    }

    /** The chosen format, else the work's own physical format, else paperback. */
    private fun copyFormat(work: Work, chosen: BookFormat?): BookFormat =
        chosen ?: work.format?.takeUnless { it.isDigital } ?: BookFormat.PAPERBACK

    /** The work's active copy, limited to the format's medium when a format is given. */
    private suspend fun activeCopyOf(workId: String, format: BookFormat?): String? {
        if (format == null) return dao.activeCopyId(workId)
        // Matches by medium names, so any format in the same medium qualifies.
        return dao.activeCopyIdIn(workId, format.medium.map { it.name })
    }
}
