package nl.zalvoto.spinebound.shared

class Library(
    private val dao: LibraryDao,
) {

    /**
     * Store the labels of a work, if the work exists. We wrap all of this in one write transaction.
     */
    suspend fun saveLabels(workId: String, labels: List<SourceLabel>) {
        writeTransaction {
            // An unknown work is skipped quietly, with no error and no labels stored.
            if (dao.work(workId) == null) return@writeTransaction

            storeLabels(workId, labels)
        }
    }

    /** Set the genres of these works by hand, at most three distinct ones. We wrap it in one write
     *  transaction. */
    suspend fun setGenres(workIds: Set<String>, genres: List<Genre>) {
        // The limit counts distinct genres, so a list with repeats still passes.
        require(genres.distinct().size <= 3) { "At most 3 genres" }
        writeTransaction {
            workIds.forEach { workId ->
                dao.clearGenres(workId)
                genres.forEach { genre ->
                    dao.insert(
                        WorkGenre(workId = workId, genreId = genre.id, position = 0, enforced = false),
                    )
                }
                dao.setGenresByUser(workId, value = true)
            }
        }
    }

    /** Drop the hand-picked genres and fall back to the automatic ones. */
    suspend fun useAutomaticGenres(workId: String) {
        writeTransaction {
            dao.setGenresByUser(workId, value = false)
            applyAutomatic(workId)
        }
    }

    /** The tag carrying this name: reuse the row if it exists, else create it. One name is one tag
     *  everywhere. */
    private suspend fun tagFor(name: String): Tag {
        val label = tagName(name) ?: throw IllegalArgumentException("A tag needs a name")
        // Lookup goes by key rather than by name, so any two names with the same key share one
        // row.
        dao.tagByKey(tagKey(label))?.let { return it }

        val tag = Tag(name = label, key = tagKey(label))
        dao.insert(tag)
        return tag
    }

    /** Set a book's tags to exactly these names: create tags that don't exist yet, link the new
     *  ones and unlink the rest. */
    suspend fun setTags(workId: String, names: List<String>) {
        writeTransaction {
            // Two names can resolve to the same tag, and distinctBy keeps each tag once.
            val tags = names.map { tagFor(it) }.distinctBy { it.id }

            // Links to tags not in the new list are removed before any new ones are added.
            dao.user_tagIdsFor(workId).filterNot { id -> tags.any { it.id == id } }
                .forEach { id -> dao.unlinkUserTag(workId, id) }
            tags.forEach { tag ->
                if (tag.id !in dao.user_tagIdsFor(workId)) {
                    dao.insert(WorkTag(workId, tag.id, position = 0))
                }
            }
        }
    }

    /** Add these tags to every work chosen, on top of whatever each already has, without replacing.
     *  Tags are created on demand. */
    suspend fun addTags(workIds: Set<String>, names: List<String>) {
        writeTransaction {
            val tags = names.map { tagFor(it) }.distinctBy { it.id }
            workIds.forEach { workId ->
                val already = dao.user_tagIdsFor(workId)
                tags.forEach { tag ->
                    if (tag.id !in already) dao.insert(WorkTag(workId, tag.id, position = 0))
                }
            }
        }
    }

    // MARK: - Collections

    /** Turn this name into a collection, with an optional publisher: trimmed, stored, at the end. */
    suspend fun createCollection(name: String, publisher: String? = null): BookCollection =
        writeTransaction {
            val all = dao.collectionsNow()
            // This check runs on the untrimmed name and trims it itself.
            requireFreeCollectionName(name, all)

            val name = name.trim()
            // Next position is one past the highest, not the count: positions 0, 1 and 4 give 5.
            // With no collections it is 0.
            val next = (all.maxOfOrNull { it.position }?.plus(1)) ?: 0
            val tag = tagName(publisher.orEmpty())
            val collection = BookCollection(name = name, position = next, publisherTag = tag)
            dao.insert(collection)
            collection
        }

    suspend fun renameCollection(id: String, name: String) {
        writeTransaction {
            val all = dao.collectionsNow()
            requireFreeCollectionName(name, all, exceptId = id)

            dao.renameCollection(id, name.trim())
        }
    }

    /** Set or clear a collection's publisher. */
    suspend fun setCollectionPublisher(id: String, publisher: String?) {
        writeTransaction {
            dao.setCollectionPublisher(id, tagName(publisher.orEmpty()))
        }
    }

    suspend fun deleteCollection(id: String) {
        writeTransaction { dao.deleteCollection(id) }
    }

    /** A collection needs a non-blank name that no other collection has, ignoring case.
     *  [exceptId] sets aside the one being renamed, so it doesn't clash with itself. */
    private fun requireFreeCollectionName(
        name: String,
        all: List<BookCollection>,
        exceptId: String? = null,
    ) {
        require(name.isNotBlank()) { ("A collection needs a name") }
        if (all.isEmpty()) return

        // With exceptId null, no id matches it and every collection counts.
        val clash = all.any { it.id != exceptId && it.name.equals(name.trim(), ignoreCase = true) }

        require(!clash) { "There is already a collection called ${name.trim()}" }
    }
}
