package nl.zalvoto.spinebound.shared

class Library(private val dao: LibraryDao) {

    /**
     * Attach a source URL to the wish that already wants this work, without
     * overwriting a source already kept. Does nothing when the work is not wished.
     */
    suspend fun addWishSource(workId: String, url: String) = writeTransaction {
        dao.wishForWork(workId)?.let { item -> dao.setWishSourceUrlIfMissing(item.id, url) }
    }

    /**
     * Enrich fetched metadata only when the book would become a NEW work; a book
     * that matches a known work is returned unchanged.
     */
    private suspend fun enrichIfNew(
        book: BookData,
        enrich: suspend (BookData) -> BookData,
    ): BookData = if (knownWork(book) == null) enrich(book) else book

    /**
     * The existing work this book data matches: by ISBN-13 first, then by Open
     * Library id, Google Books id, or [sameBook].
     */
    private suspend fun knownWork(book: BookData): Work? {
        // An ISBN-13 hit returns at once. With no ISBN or no hit, the id and sameBook checks
        // follow.
        book.isbn?.let { isbn ->
            dao.workByIsbn13(isbn.isbn13)?.let { return it }
        }
        // This scans every work, and the first match in allWorks order wins. The null checks stop
        // two works that both lack an id from matching each other.
        return dao.allWorks().firstOrNull { work ->
            (book.openLibraryId != null && work.openLibraryId == book.openLibraryId) ||
                (book.googleBooksId != null && work.googleBooksId == book.googleBooksId) ||
                sameBook(work, book)
        }
    }

    /**
     * Shelve a work — new, or another copy of one owned already. An active copy of
     * the SAME work *and edition* (format) blocks; a different edition is OK.
     * Returns [AddResult.Duplicate] with the blocking copy when refused.
     *
     * The duplicate check runs inside the write transaction.
     */
    suspend fun addWorkToShelf(
        workId: String,
        ownerIds: Set<String>,
        format: BookFormat? = null,
        platform: String? = null,
        /** True when the user explicitly chose to own another copy anyway. */
        another: Boolean = false,
        isbn: Isbn? = null,
        publisher: String? = null,
    ): AddResult {
        // This is checked before the transaction opens, so an ownerless call throws
        // IllegalArgumentException without reaching the dao.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        return writeTransaction {
        val work = dao.work(workId) ?: throw IllegalArgumentException("No work $workId")
        val chosen = copyFormat(work, format)
        // With another set, the duplicate check is skipped and a further copy of the same edition
        // is shelved.
        if (!another) {
            val existing = activeCopyOf(workId, chosen)
            // Returning here leaves the wish untouched, so a refused add keeps the work wished and
            // hands back the blocking copy.
            if (existing != null) return@writeTransaction AddResult.Duplicate(existing)
        }
        // Read the wish's source link before the wish is deleted by this add.
        val sourceUrl = dao.wishForWork(workId)?.sourceUrl
        // A shelved work is no longer wished.
        dao.deleteWishForWork(workId)
        AddResult.Added(
            insertCopy(
                workId, ownerIds, sourceUrl = sourceUrl, format = chosen,
                platform = platform, isbn = isbn, publisher = publisher,
            ),
        )
        }
    }

    /** Whether this volume is already wished: the work id of that wish, if any. */
    suspend fun wishedWorkId(seriesId: String, number: Int): String? =
        dao.wishForVolume(seriesId, number)?.workId

    /**
     * Record a want: the wish row, its members, and a WISHED activity entry that
     * names the member only when there is exactly one. Returns the new wish id.
     */
    private suspend fun insertWish(
        workId: String,
        wantedBy: Set<String>,
        sourceUrl: String? = null,
        format: BookFormat? = null,
    ): String {
        val item = WishItem(
            workId = workId,
            addedDate = nowMillis(), sourceUrl = sourceUrl, format = format,
        )
        dao.insert(item)
        dao.insertWishMembers(wantedBy.map { WishItemMember(item.id, it) })
        // singleOrNull gives null for zero or several members, so the entry then names nobody.
        log(ActivityKind.WISHED, workId, member = wantedBy.singleOrNull())
        return item.id
    }

}
