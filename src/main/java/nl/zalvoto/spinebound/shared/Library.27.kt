package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library(
    private val dao: LibraryDao,
) {
    val series: Flow<List<Series>> = dao.allSeries()

    /** Fills in the original title and the authors found on Hardcover where the book has none yet. */
    suspend fun saveFromHardcover(workId: String, originalTitle: String, authors: List<String>) = writeTransaction {
        // An unknown workId is silently ignored here, whereas editWork throws.
        val work = dao.work(workId) ?: return@writeTransaction
        // A blank title becomes null, so an empty string is never stored as the original title.
        val saved = originalTitle.trim().takeIf { it.isNotEmpty() }

        dao.update(
            work.copy(
                // Keep the existing author list if there is one.
                authors = work.authors.ifEmpty { authors.map { it.trim() }.filter { it.isNotEmpty() } },
                // Never overwrite an original title already on record.
                originalTitle = work.originalTitle ?: saved,
            ),
        )
    }

    /** Books with no recorded original title. */
    suspend fun worksWithoutOriginalTitle(): List<Work> = dao.worksWithoutOriginalTitle()

    /** Books with no edition on record. */
    suspend fun worksWithoutEdition(): List<Work> = dao.worksWithoutEdition()

    /** Records the page count and format of the edition behind a book. */
    suspend fun saveEdition(workId: String, edition: Edition) = writeTransaction {
        dao.setEdition(
            workId = workId,
            pages = edition.pages,
            format = edition.format,
            updated = nowMillis(),
        )
    }

    /** Everything that must land together when an edit to a book is saved: the book itself,
     * its series, and its cover. If the ISBN is already somebody else's, or anything fails,
     * none of it is kept and the original book stays exactly as it was.
     */
    suspend fun editWork(
        edited: Work,
        primarySeriesId: String?,
        seriesName: String,
        position: Double?,
    ): String? = writeTransaction {
        // Both throws come before any write, so the stored book is left untouched.
        val work = dao.work(edited.id) ?: throw IllegalArgumentException("No work ${edited.id}")
        // The lookup only runs when the ISBN actually changes, so an unchanged ISBN is never
        // rejected. A null ISBN always passes.
        if (edited.isbn13 != work.isbn13 && !isbnFree(edited.isbn13, work.id)) {
            throw IllegalArgumentException("That ISBN belongs to another book.")
        }

        val complete = edited.title.isNotBlank() && edited.authors.any { it.isNotBlank() }
        // This compares against the placeholder built from the stored ISBN, not the edited one.
        // needsDetails can only be cleared here and never set back to true.
        val untouched = edited.title.trim() == placeholderTitle(work.isbn13.orEmpty())

        dao.update(
            work.copy(
                title = edited.title.trim(),
                authors = edited.authors.map { it.trim() }.filter { it.isNotEmpty() },
                isbn10 = edited.isbn10,
                isbn13 = edited.isbn13,
                year = edited.year,
                publisher = edited.publisher?.trim()?.takeIf { it.isNotEmpty() },
                language = edited.language?.trim()?.takeIf { it.isNotEmpty() },
                pageCount = edited.pageCount,
                format = edited.format,
                originalTitle = edited.originalTitle?.trim()?.takeIf { it.isNotEmpty() },
                // Still needs details while the title or authors are missing, or the title is
                // still the placeholder made from the ISBN.
                needsDetails = work.needsDetails && !(complete && !untouched),
            ),
        )

        // Keep the current series when the typed name still matches it; otherwise leave it,
        // dropping it when empty, and link the typed name instead.
        val current = primarySeriesId?.let { dao.series(it) }
        if (current != null && seriesKey(current.name) == seriesKey(seriesName.trim())) {
            dao.upsert(WorkSeries(workId = work.id, seriesId = current.id, position = position))
        } else {
            current?.let {
                dao.removeFromSeries(work.id, it.id)
                // This must follow removeFromSeries, because the series can only become empty once
                // this book's link is gone.
                dao.deleteSeriesIfEmpty(it.id)
            }
            val name = seriesName.trim()
            if (name.isNotEmpty()) linkSeries(work, listOf(SeriesHint(name, position)))
        }

        // Returns null when the cover hash is unchanged. Otherwise it returns whatever
        // setCoverInTransaction gives back.
        if (edited.coverHash == work.coverHash) null else setCoverInTransaction(work, edited.coverHash)
    }

    /** True when the ISBN is free, or already belongs to the given work. */
    suspend fun isbnFree(isbn13: String?, workId: String): Boolean {
        isbn13 ?: return true

        // Another row with this ISBN only blocks the change if it is a different work.
        return dao.workByIsbn13(isbn13).let { it == null || it.id == workId }
    }
}
