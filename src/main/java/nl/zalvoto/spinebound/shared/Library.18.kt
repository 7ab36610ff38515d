package nl.zalvoto.spinebound.shared

class Library(private val dao: LibraryDao) {

    /** The id of the wish for [isbn13], if we wish for it. */
    suspend fun wishIdForIsbn(isbn13: String): String? =
        dao.workByIsbn13(isbn13)?.let { dao.wishForWork(it.id)?.id }

    /**
     * Turn a wish into a copy in the collection and delete the wish. Without [ownerIds]
     * the copy's owners are the wish's members.
     *
     * Buying a work that already has an active copy in that format lands it on that copy.
     * Returns the copy's id.
     */
    suspend fun markBought(wishId: String, ownerIds: Set<String>? = null): String =
        writeTransaction {
            val wish = dao.wish(wishId) ?: throw IllegalArgumentException("No wish $wishId")
            val owners = ownerIds ?: dao.wishMemberIds(wishId).toSet()
            // An explicit empty ownerIds, or a wish without members, fails here before any copy is
            // written.
            require(owners.isNotEmpty()) { "A copy needs at least one owner" }
            val work = dao.work(wish.workId) ?: throw IllegalArgumentException("No work ${wish.workId}")
            // The copy's format follows from the work and the format the wish asked for.
            val format = copyFormat(work, wish.format)

            // When an active copy already exists, it is returned as is, and the owners and
            // sourceUrl are not applied to it.
            val copyId = activeCopyOf(wish.workId, format) ?: insertCopy(
                workId = wish.workId,
                sourceUrl = wish.sourceUrl,
                format = format,
                owners = owners,
            )
            // The wish is deleted only after a copy id has been found or created.
            dao.deleteWish(wishId)
            copyId
        }

    /** Deletes the wish. */
    suspend fun removeWish(wishId: String): Unit = writeTransaction { dao.deleteWish(wishId) }
}
