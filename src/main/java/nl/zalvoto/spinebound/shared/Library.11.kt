/**
 * Write side of the library: mutations of works, genres, tags and covers run
 * here, inside write transactions on [LibraryDao].
 */
class Library(
    internal val dao: LibraryDao,
    private val source: ActivitySource,
) {
    /**
     * Re-derives the automatic genres and tags of a work from its source labels.
     * Genres or tags set by the user are left untouched.
     */
    private suspend fun applyAutomatic(workId: String) {
        val work = dao.work(workId) ?: return
        val guessed = GenreMapper.guess(
            workId,
            dao.labelsOf(workId).map { SourceLabel(it.source, it.label, it.weight) },
        )
        if (!work.genresByUser) {
            // Genres are replaced as a whole; an empty guess leaves the work with no genres.
            dao.deleteGenres(workId)
            dao.insertGenres(guessed.genres)
        }
        if (work.tagsByUser) return // tags the user owns — don't touch them
        // Auto tags are deleted first, so whatever is still attached afterwards is what the filter
        // below keeps clear of duplicates.
        dao.deleteAutoTags(workId)
        val kept = dao.workTagsOf(workId).map { it.tagId }.toSet()
        val tags = guessed.tags.map { (name, labelSource) ->
            val tag = tagFor(name)
            WorkTag(workId, tag.id, labelSource)
        }.filter { it.tagId !in kept } // never shadow a tag that is still attached
        dao.insertWorkTags(tags)
        // Runs after the insert, so a tag that was detached above but guessed again is still in
        // use and is not deleted.
        dao.deleteUnusedTags()
    }

    // --- Cover overrides ---

    /**
     * Sets the cover of a work to the given hash.
     */
    suspend fun setCover(workId: String, hash: String): String {
        return writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            setCoverInTransaction(work, hash)
        }
    }

    /**
     * Adopts an automatically matched cover; returns whether it was adopted.
     */
    suspend fun adoptCover(item: CoverToAdopt, hash: String): Boolean =
        writeTransaction {
            // A work that no longer exists yields false instead of failing, unlike setCover.
            val work = dao.work(item.workId) ?: return@writeTransaction false
            setCoverInTransaction(work, hash)
            true
        }

    /**
     * Removes the cover of a work, clearing a cover URL if one is set.
     */
    suspend fun removeCover(workId: String): String? =
        writeTransaction {
            val work = requireNotNull(dao.work(workId)) { "No work $workId" }
            if (work.coverUrl != null) {
                dao.update(work.copy(coverUrl = null))
            }
            setCoverInTransaction(work, null)
        }

}
