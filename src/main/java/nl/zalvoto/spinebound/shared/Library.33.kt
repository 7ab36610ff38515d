package nl.zalvoto.spinebound.shared

// This file is an excerpt of the Library class: it holds the shelf order reset
// and numbering, copy editing, ISBN and cover operations, and a publisher
// lookup. The members below live in other parts of the class and are used here:
//   private suspend fun <T> writeTransaction(block: suspend () -> T): T
//   private fun requireShelfOrder()
class Library(
    internal val dao: LibraryDao,
) {
    /** Clears the positions of every copy on [shelfId]. */
    suspend fun resetShelfOrder(shelfId: String) {
        // This check runs before the transaction opens, so a failure writes nothing.
        requireShelfOrder()
        writeTransaction { dao.clearShelfPos(shelfId) }
    }

    /** Renumbers [order] in list order ([shelfPos] = 1-based rank). */
    internal suspend fun numberShelf(order: List<Copy>) {
        order.forEachIndexed { index, copy ->
            val rank = (index + 1).toDouble()
            // Ranks already in place are skipped: for three copies at 1.0, 5.0 and 3.0, only the
            // second is written, as 2.0.
            if (copy.shelfPos != rank) dao.setShelfPos(copy.id, rank)
        }
    }

    /**
     * Rewrite [copyId]'s format and platform (a blank platform is cleared).
     * A copy given a digital format leaves its shelf, and only an owned or
     * removed copy can become digital.
     */
    suspend fun editCopy(copyId: String, format: BookFormat, platform: String?): Unit = writeTransaction {
        val copy = dao.copy(copyId) ?: throw IllegalArgumentException("No copy $copyId")
        // Physical formats pass whatever the status; only a digital one needs an owned or removed
        // copy.
        require(!format.isDigital || copy.status == CopyStatus.OWNED || copy.status == CopyStatus.REMOVED) {
            "A ${copy.status} copy can't become an ${format.name.lowercase()}"
        }
        // Whitespace-only input becomes null, and " x " is stored as "x".
        val cleanPlatform = platform?.trim()?.ifEmpty { null }
        dao.update(
            copy.copy(
                shelfId = copy.shelfId.takeIf { !format.isDigital },
                format = format,
                platform = cleanPlatform,
            )
        )
    }

    /**
     * Sets [copyId]'s ISBN. An ISBN equal to its work's is stored as none, and
     * one that belongs to another work is refused.
     */
    suspend fun setCopyIsbn(copyId: String, isbn: Isbn?): Unit = writeTransaction {
        val copy = dao.copy(copyId) ?: throw IllegalArgumentException("No copy $copyId")
        val work = dao.work(copy.workId) ?: throw IllegalArgumentException("No work ${copy.workId}")
        // An ISBN equal to the work's becomes null, so both ISBN fields are cleared and no
        // conflict lookup runs.
        val target = isbn?.takeIf { it.isbn13 != work.isbn13 }
        if (target != null) {
            val conflict = dao.workByIsbn13(target.isbn13)
            if (conflict != null && conflict.id != work.id) {
                throw IllegalArgumentException("ISBN ${target.isbn13} belongs to \"${conflict.title}\"")
            }
        }
        dao.update(
            copy.copy(
                isbn13 = target?.isbn13,
                isbn10 = target?.isbn10,
            )
        )
    }

    /**
     * Points [copyId] at the cover [url] (content [hash]) and returns the hash
     * of the cover it replaced when no copy uses that cover any more, else null.
     */
    suspend fun setCopyCover(copyId: String, url: String, hash: String): String? = writeTransaction {
        val copy = dao.copy(copyId) ?: throw IllegalArgumentException("No copy $copyId")
        // The update runs before the use count, so this copy no longer counts toward its old
        // cover's uses.
        dao.update(copy.copy(coverUrl = url, coverHash = hash))
        // A cover without a hash, or the one just set, leaves nothing to free.
        copy.coverHash?.takeIf { it != hash && dao.coverUses(it) == 0 }
    }

    /** Every publisher in the library with its count. */
    suspend fun knownPublishers(): List<PublisherCount> = dao.publisherCounts()

}
