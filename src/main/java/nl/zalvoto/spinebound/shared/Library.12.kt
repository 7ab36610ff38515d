package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library(
    val dao: LibraryDao,
    val series: Flow<List<Series>>,
) {
    /** Matches a found book to an unlinked work that has an active copy on the shelf. */
    suspend fun manualMatch(found: BookData): Work? {
        // Any work with this ISBN ends the search here. A linked work, or one with no active copy,
        // gives null instead of falling through to the title match.
        found.isbn?.let { dao.workByIsbn13(it.isbn13) }?.let {
            return if (!it.isUnlinked()) null
            else it.takeIf { dao.activeCopyId(it.id) != null }
        }
        // Without an ISBN hit, look for an unlinked work without ISBN that is the same book.
        dao.allWorks()
            .firstOrNull {
                // Works that carry an ISBN are skipped, so a book is never matched by title to a
                // work with a different ISBN.
                it.isbn13 == null && it.isUnlinked() && sameBook(it, found) &&
                    dao.activeCopyId(it.id) != null
            }
            ?.let { return it }
        return gapPlaceholderOnShelf(found)
    }

    /** A work on the shelf without external ids whose series slot matches a series hint of the found book. */
    private suspend fun gapPlaceholderOnShelf(found: BookData): Work? {
        // The title is parsed only when the book has no series of its own. Hints without a
        // position are dropped because slots always have one.
        val hints = found.series.ifEmpty { listOfNotNull(seriesFromTitle(found.title)?.second) }
            .filter { it.position != null }
        if (hints.isEmpty()) return null
        return dao.allWorks().firstOrNull { work ->
            work.openLibraryId == null &&
                work.googleBooksId == null &&
                dao.activeCopyId(work.id) != null &&
                slots(work).any { (series, position) ->
                    hints.any { hint -> hint.position == position && hint.name.seriesKey() == series.name.seriesKey() }
                }
        }
    }

    /** The slots whose work title is the placeholder form "Series #N". */
    private suspend fun gapSlots(work: Work): List<Pair<Series, Double>> =
        slots(work).filter { (series, position) -> work.title == "${series.name} #${position.toInt()}" }

    /** All (series, position) slots a work stands for, gap or real. */
    private suspend fun slots(work: Work): List<Pair<Series, Double>> =
        dao.seriesOfWork(work.id).mapNotNull { link ->
            val position = link.position ?: return@mapNotNull null
            (dao.series(link.seriesId) ?: return@mapNotNull null) to position
        }
}
