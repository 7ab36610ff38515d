package nl.zalvoto.spinebound.shared

/**
 * The library store: reads and writes go through [LibraryDao].
 */
class Library(private val dao: LibraryDao) {

    private suspend fun insertCopy(
        workId: String,
        ownerIds: Set<String>,
        shelfId: String? = null,
        status: CopyStatus = CopyStatus.OWNED,
        sourceUrl: String? = null,
        format: BookFormat = BookFormat.PAPERBACK,
        platform: String? = null,
        isbn: Isbn? = null,
        publisher: String? = null,
    ): String {
        // The copy keeps its own ISBN only when it differs from the work's ISBN.
        val copyIsbn = isbn?.takeIf { it.isbn13 != dao.work(workId)?.isbn13 }
        // Shelf placement is dropped for a digital book even if the caller passed one.
        val now = nowMillis()
        // A platform that is blank after trimming is stored as null, so "  " and null end up the
        // same.
        val copy = Copy(
            workId = workId,
            shelfId = shelfId.takeUnless { format.isDigital },
            status = status,
            acquiredOn = now,
            sourceUrl = sourceUrl,
            format = format,
            digitalPlatform = platform?.trim()?.takeIf { it.isNotEmpty() },
            isbn13 = copyIsbn?.isbn13,
            isbn10 = copyIsbn?.isbn10,
            publisher = canonicalPublisher(publisher, dao.publisherCounts().map { it.name }),
        )
        dao.insert(copy)
        // Owner rows carry copy.id, so the copy row is inserted first.
        dao.insert(ownerIds.map { CopyOwner(copy.id, it) })
        // Only an owned copy logs ADDED; a copy with any other status is stored without an
        // activity entry.
        if (status == CopyStatus.OWNED) {
            // Owning a copy of the work settles any stand-in for it.
            dao.deleteStandInsFilledBy(workId)
            log(ActivityKind.ADDED, workId)
        }
        return copy.id
    }

    /**
     * Lends a copy to [person] and logs the activity, all in one write transaction.
     */
    suspend fun lend(
        copyId: String,
        person: String,
        lentOn: Long,
        dueOn: Long? = null,
        note: String? = null,
    ): String = writeTransaction {
        val loan = Loan(
            copyId = copyId,
            person = person,
            lentOn = lentOn,
            dueOn = dueOn,
            note = note,
        )
        dao.lendCopy(copyId, loan)
        // This activity is keyed by the copy id, whereas adding a copy logs the work id.
        log(ActivityKind.LENT, copyId, person)
        loan.id
    }
}
