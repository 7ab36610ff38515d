package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library(private val dao: LibraryDao, val series: Flow<List<Series>>) {

    /** Whether the work with [isbn13] has no online link yet, is not a placeholder and has a copy on hand. */
    suspend fun unlinkedOnShelf(isbn13: String): Boolean {
        val work = dao.workByIsbn13(isbn13) ?: return false
        if (!work.isUnlinked() || work.needsDetails) return false
        // An unlinked work with no active copy does not count as on the shelf.
        return dao.activeCopyId(work.id) != null
    }

    /** A copy of the work: a paperback one if the work has that, otherwise whatever is on hand. */
    suspend fun copyOfWork(workId: String): String? =
        activeCopyOf(workId, BookFormat.PAPERBACK) ?: dao.activeCopyId(workId)

    private fun Work.isUnlinked() =
        openLibraryId == null && googleBooksId == null && coverUrl == null

    /**
     * Whether [found] is the same book as [work]: the match keys of the first authors and the
     * titles, without any series part, have to agree.
     */
    private fun sameBook(work: Work, found: BookData): Boolean {
        val authorA = work.authors.firstOrNull()?.authorMatchKey()
        val authorB = found.authors.firstOrNull()?.authorMatchKey()
        // A work or result without authors never matches, even when both lack them.
        if (authorA == null || authorA != authorB) return false

        // Titles are compared without their series part and word by word, so a title with a series
        // part still matches the same title without one.
        val titleA = seriesFromTitle(work.title)?.first ?: work.title
        val titleB = seriesFromTitle(found.title)?.first ?: found.title
        return titleA.words() == titleB.words()
    }

    /**
     * Attach search results to an existing work, filling only what the work doesn't have yet. A
     * work that still needs details takes the result as a placeholder instead.
     *
     * With [useOnlineCover] the stored cover is dropped; returns the hash of that cover when no
     * other work uses it any more.
     */
    suspend fun linkOnline(workId: String, found: BookData, useOnlineCover: Boolean = false): String? =
        writeTransaction {
            val work = dao.work(workId) ?: throw IllegalArgumentException("No work $workId")
            if (work.needsDetails) {
                applyPlaceholder(work, found)
                return@writeTransaction null
            }

            // An unlinked work without ISBN that fills a gap in a series takes the online title.
            val fillsGap = work.isbn13 == null && work.isUnlinked() && gapSlots(work).isNotEmpty()

            // The found ISBN is only taken when the work has none and no other work has it.
            val isbn = found.isbn?.takeIf { work.isbn13 == null && dao.workByIsbn13(it.isbn13) == null }

            // Fill gaps only: what the work already has stays.
            val updated = work.copy(
                title = if (fillsGap) {
                    (seriesFromTitle(found.title)?.first?.takeIf { found.series.isEmpty() } ?: found.title).trim()
                } else {
                    work.title
                },
                isbn10 = work.isbn10 ?: isbn?.isbn10,
                isbn13 = work.isbn13 ?: isbn?.isbn13,
                openLibraryId = work.openLibraryId ?: found.openLibraryId,
                googleBooksId = work.googleBooksId ?: found.googleBooksId,
                coverUrl = work.coverUrl ?: found.coverUrl,
                year = work.year ?: found.year,
                publisher = work.publisher ?: found.publisher?.trim()?.takeIf { it.isNotEmpty() },
                language = work.language ?: found.language?.trim()?.takeIf { it.isNotEmpty() },
                description = work.description ?: plainDescription(found.description),
            )
            dao.update(updated)

            // Series are only linked when the work has none, so existing series links stay as they
            // are.
            if (dao.seriesCount(workId) == 0) linkSeries(work, found.series)

            fillLabels(work, found)

            // Without an online cover the stored one is kept, so the work is never left with no
            // cover at all.
            if (!useOnlineCover || found.coverUrl == null) return@writeTransaction null
            setCoverInTransaction(work, null)
        }

    /**
     * Point a work's cover at [hash]. Returns the hash it replaced, but only when no work uses it
     * any more.
     */
    private suspend fun setCoverInTransaction(work: Work, hash: String?): String? {
        // Clear the hash before counting, so this work no longer counts as a user of the old
        // cover.
        dao.setCoverHash(work.id, hash)
        val replaced = work.coverHash ?: return null
        // Re-setting the same hash replaces nothing; returning it would hand back a cover this
        // work still uses.
        if (replaced == hash) return null
        return if (dao.worksWithCover(replaced) == 0) replaced else null
    }
}
