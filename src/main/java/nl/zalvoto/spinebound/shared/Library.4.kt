package nl.zalvoto.spinebound.shared

class Library(
    private val dao: LibraryDao,
) {

    /**
     * Resolves the placeholder work [workId] with [found] data.
     */
    suspend fun completePlaceholder(workId: String, found: BookData) = writeTransaction {
        // A missing work throws IllegalArgumentException here, unlike setNeedsDetails, which
        // ignores it.
        val work = requireNotNull(dao.work(workId)) { "No work $workId" }
        applyPlaceholder(work, found)
    }

    /**
     * Completes the placeholder work [workId] with an ISBN: fills it from [found]
     * and marks it as needing details. Returns false, changing nothing, when
     * [isbnFree] reports that ISBN as taken.
     */
    suspend fun completeWithIsbn(workId: String, isbn: Isbn, found: BookData): Boolean =
        writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            // Checked before any write, so a taken ISBN returns false and leaves the work
            // unchanged.
            if (!isbnFree(isbn.isbn13, workId)) return@writeTransaction false

            // The ISBN and needsDetails reach applyPlaceholder on the copy, alongside found.
            applyPlaceholder(
                work.copy(isbn10 = isbn.isbn10, isbn13 = isbn.isbn13, needsDetails = true),
                found,
            )
            true
        }

    /** Does nothing when the work doesn't exist. */
    suspend fun setNeedsDetails(workId: String, needsDetails: Boolean) = writeTransaction {
        dao.work(workId)?.let { dao.update(it.copy(needsDetails = needsDetails)) }
    }

}
