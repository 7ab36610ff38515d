package nl.zalvoto.spinebound.shared

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection

class Library(private val db: SpineboundDatabase) {
    private val dao = db.libraryDao()

    /**
     * Merges the reader [removeId] into [keepId].
     *
     * Runs as a single IMMEDIATE transaction on the writer connection.
     */
    suspend fun mergeMembers(keepId: String, removeId: String): String {
        // Checked before the transaction opens, so a self-merge throws IllegalArgumentException
        // without taking the write lock.
        require(keepId != removeId) { "A reader can't be merged into itself" }
        return db.useWriterConnection {
            // IMMEDIATE takes SQLite's write lock at the start, so no other writer can change rows
            // between the merge's reads and writes.
            it.immediateTransaction { mergeMembersTransaction(keepId, removeId) }
        }
    }

    /**
     * The id of the copy that puts this work on someone's shelf right now, or null if
     * nobody owns it yet. Prefers a copy bought for this exact ISBN when one exists,
     * then any copy of the work, then a copy in a box set with this ISBN.
     */
    suspend fun copyOnShelf(isbn13: String): String? {
        // A copy of this exact ISBN always wins.
        dao.activeCopyIdByIsbn13(isbn13)?.let { return it }
        val work = dao.workByIsbn13(isbn13)
        if (work != null) {
            // A work with no active copy falls through to the box-set lookup rather than returning
            // null.
            dao.activeCopyId(work.id)?.let { return it }
        }
        val boxSet = dao.boxSetByIsbn(isbn13) ?: return null
        return dao.activeCopyIdInBox(boxSet.id)
    }

    /** A whole-box-set record matching this ISBN, if any. */
    suspend fun boxSetByIsbn(isbn13: String): BoxSet? = dao.boxSetByIsbn(isbn13)

    // ---- Adding things on ------------------------------------------------

    /**
     * Adds one physical copy with real metadata, finding or creating its work first.
     *
     * Returns [AddResult.Duplicate] when the work already has an active copy in the
     * chosen format; otherwise a new copy is added, with [notes] attached to the work
     * if given.
     */
    suspend fun addBook(
        book: BookData,
        ownerIds: Set<String>,
        shelfId: String? = null,
        notes: String? = null,
        format: BookFormat? = null,
        platform: String? = null,
    ): AddResult {
        // Both checks throw before any write, so bad input leaves the database untouched.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        require(book.title.isNotBlank()) { "A book needs a title" }

        return writeTransaction {
            val work = findOrCreateWork(book)
            val chosen = copyFormat(work, format)
            // Returning here skips the wish removal and the insert below.
            activeCopyOf(work.id, chosen)?.let { return@writeTransaction AddResult.Duplicate(it) }

            // Remove any wish for this work.
            dao.deleteWishForWork(work.id)

            val copyId = insertCopy(
                work.id,
                ownerIds,
                shelfId,
                format = chosen,
                platform = platform,
                isbn = book.isbn,
                publisher = book.publisher,
            )
            // The note goes to the first owner in the set's iteration order; the require above
            // guarantees there is one.
            if (notes != null) insertNote(work.id, notes, ownerIds.first())
            AddResult.Added(copyId)
        }
    }

    /**
     * Adds a copy from an ISBN alone, creating a placeholder work when no work has this
     * ISBN yet.
     */
    suspend fun addPlaceholder(
        isbn: Isbn,
        ownerIds: Set<String>,
        shelfId: String? = null,
        format: BookFormat? = null,
        platform: String? = null,
    ): AddResult {
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }

        return writeTransaction {
            val work = dao.workByIsbn13(isbn.isbn13) ?: run {
                val placeholder = Work(
                    title = placeholderTitle(isbn.isbn13),
                    authors = emptyList(),
                    isbn10 = isbn.isbn10,
                    isbn13 = isbn.isbn13,
                    isPlaceholder = true,
                )
                // The in-memory placeholder is used from here on, so its id must match the stored
                // row.
                dao.insert(placeholder)
                placeholder
            }

            val chosen = copyFormat(work, format)
            // An active copy in this format already exists.
            activeCopyOf(work.id, chosen)?.let {
                return@writeTransaction AddResult.Duplicate(it)
            }

            // Runs only after the duplicate check, so a duplicate keeps any existing wish.
            dao.deleteWishForWork(work.id)
            val copyId = insertCopy(
                work.id,
                ownerIds,
                shelfId,
                format = chosen,
                platform = platform,
                isbn = isbn,
            )
            AddResult.Added(copyId)
        }
    }
}
