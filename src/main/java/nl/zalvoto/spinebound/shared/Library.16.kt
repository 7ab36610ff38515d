package nl.zalvoto.spinebound.shared

class Library(
    private val db: SpinebDatabase,
    private val dao: LibraryDao = db.libraryDao(),
) {
    // --- copies: add ----------------------------------------------------------

    /**
     * Add a book to the shelf, resolved against the known works when a hit is found. Enrichment
     * only runs for a book that is new to the library.
     *
     * [format] is the caller's *decision* (e.g. "I have an ebook"). `null` leaves the choice to
     * [copyFormat] for the resolved work.
     */
    suspend fun addOnlineToShelf(
        book: BookData,
        ownerIds: Set<String>,
        enrich: suspend (BookData) -> BookData = { it },
        format: BookFormat? = null,
        platform: String? = null,
    ): AddResult {
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        // Enrichment runs before the transaction opens, so a slow or failing enrich never holds
        // the write open and nothing is written if it throws.
        val enriched = enrichIfNew(book, enrich)
        return writeTransaction {
            // The lookup uses the caller's book; the enriched data is only used when a new work
            // has to be created.
            val work = knownWork(book) ?: findOrCreateWork(enriched)
            val chosen = copyFormat(work, format)

            // Guard inside the same transaction that inserts, so the duplicate check and the
            // insert cannot interleave with another write.
            activeCopyOf(work.id, chosen)?.let { return@writeTransaction AddResult.Duplicate(it) }

            // Owning a copy closes the wish for this work. When the book carries no source URL,
            // the wish's one carries over to the new copy.
            val wisSourceUrl = book.sourceUrl ?: dao.wishForWork(work.id)?.sourceUrl
            // The wish's source URL must be read before this delete, or it is lost.
            dao.deleteWishForWork(work.id)
            AddResult.Added(insertCopy(work.id, ownerIds, sourceUrl = wisSourceUrl, format = chosen, platform = platform, isbn = book.isbn, publisher = book.publisher))
        }
    }

    /**
     * Record a wish for a book. New works enrich once before the dedupe-and-write transaction.
     */
    suspend fun wishOnline(
        book: BookData,
        wantedBy: Set<String>,
        enrich: suspend (BookData) -> BookData,
        format: BookFormat,
    ): WishResult {
        require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
        val enriched = enrichIfNew(book, enrich)
        return writeTransaction {
            val work = knownWork(book) ?: findOrCreateWork(enriched)

            // A copy in this format is already on the shelf: nothing to wish for.
            activeCopyOf(work.id, format)?.let { return@writeTransaction WishResult.OnShelf(it) }

            // One work, one wish.
            dao.wishForWork(work.id)?.let { existing ->
                // Fill in the source URL on the existing wish when it has none yet.
                book.sourceUrl?.let { dao.setWishSourceUrlIfMissing(existing.id, it) }
                // This call's readers and format are not applied to the existing wish.
                return@writeTransaction WishResult.AlreadyWished(existing.id)
            }
            WishResult.Wished(insertWish(work.id, wantedBy, book.sourceUrl, format))
        }
    }
}
