package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library(
    internal val dao: LibraryDao,
    val series: Flow<List<Series>>,
) {

    /**
     * Fill in a placeholder work from [found], a book the user has already
     * reviewed. Details from [found] win where it has them; the work's own values
     * are the fallback.
     *
     * A work the user corrected keeps the title they gave; the enrichment title is
     * the fallback only. The enrichment title is cleaned of series tails (see
     * [stripSeriesSuffix]), using the hinted series and those the work is already in.
     *
     * The publisher is matched against the names already in the library and
     * filled onto the work's copies.
     */
    private suspend fun applyPlaceholder(work: Work, found: BookData) {
        // Only placeholder works may be filled; any other work throws before anything is written.
        require(work.needsDetails) { "${work.title} is not a placeholder" }
        require(found.title.isNotBlank()) { "A book needs a title" }

        // Names come from both the hinted series and the series the work is already linked to. A
        // link whose series id is not in allSeries() adds no name.
        val cleanedTitle = stripSeriesSuffix(
            found.title.trim(),
            found.series.map { it.name } +
                dao.seriesOfWork(work.id)
                    .mapNotNull { row -> dao.allSeries().firstOrNull { it.id == row.seriesId }?.name },
        )
        // Authors are trimmed and blanks dropped, so [" ", "Ann "] becomes ["Ann"]. If none
        // remain, the work keeps its own authors.
        val cleanAuthors = found.authors.map { it.trim() }.filter { it.isNotEmpty() }
        val cleanPublisher = found.publisher?.trim()?.takeIf { it.isNotEmpty() }
        val cleanLanguage = found.language?.trim()?.takeIf { it.isNotEmpty() }
        val cleanDescription = plainDescription(found.description)

        val updated = work.copy(
            // A title the user already keeps wins over the enrichment title; a blank
            // or "ISBN ..." title is only a stand-in.
            title = if (work.title.isNotBlank() && !work.title.startsWith("ISBN ")) work.title
                    else cleanedTitle,
            authors = cleanAuthors.ifEmpty { work.authors },
            openLibraryId = found.openLibraryId ?: work.openLibraryId,
            googleBooksId = found.googleBooksId ?: work.googleBooksId,
            coverUrl = found.coverUrl ?: work.coverUrl,
            year = found.year ?: work.year,
            publisher = cleanPublisher ?: work.publisher,
            language = cleanLanguage ?: work.language,
            description = cleanDescription ?: work.description,
            descriptionCheckedAt = if (cleanDescription != null) nowMillis()
                                   else work.descriptionCheckedAt,
            pageCount = found.pages ?: work.pageCount,
            format = found.format ?: work.format,
            originalTitle = work.originalTitle ?: found.originalTitle?.trim()?.takeIf { it.isNotEmpty() },
            // The placeholder is filled in now.
            needsDetails = false,
        )
        // The work is saved before publisher, series and labels are filled, and those steps get
        // the updated work.
        dao.update(updated)

        // With no canonical name, the copies' publisher is left unchanged.
        canonicalPublisher(found.publisher, dao.publisherCounts().map { p -> p.name })
            ?.let { dao.fillCopyPublisher(work.id, it) }

        // Series hints are linked only when the work has no series yet.
        if (dao.seriesCount(work.id) == 0) linkSeries(updated, found.series)

        fillLabels(updated, found)
    }

    /**
     * Undo a just-added copy: the copy is marked removed, then the last added
     * entry of its work is deleted.
     */
    suspend fun undoAdd(copyId: String) {
        writeTransaction {
            dao.setStatus(copyId, CopyStatus.REMOVED)
            // A missing copy ends the block after the status change, so no entry is deleted.
            val work = dao.copy(copyId)?.workId ?: return@writeTransaction
            dao.deleteLastAdded(work)
        }
    }
}
