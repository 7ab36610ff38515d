package nl.zalvoto.spinebound

import java.io.IOException
import nl.zalvoto.spinebound.shared.HardcoverBooks
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.Work

/** Hardcover's book for [work]: by its ISBN, else by its title and first author. */
private suspend fun HardcoverBooks.bookOf(work: Work) =
    find(work.isbn13?.let { Isbn.parse(it) }, work.title, work.authors.firstOrNull())

/** The series Hardcover puts [work] in; none when Hardcover doesn't know the book. */
suspend fun hardcoverSeriesHints(hardcover: HardcoverBooks, work: Work): List<SeriesHint> =
    hardcover.bookOf(work)?.series.orEmpty()

/**
 * Fills in one work's original title (Hardcover's title of the book, which a translation's edition
 * doesn't carry) and, when it has none, its authors. Returns whether Hardcover knew the book; false
 * too when Hardcover can't be reached.
 */
suspend fun refreshFromHardcover(library: Library, hardcover: HardcoverBooks, workId: String): Boolean {
    val work = library.work(workId) ?: return false
    val book = try { hardcover.bookOf(work) } catch (_: IOException) { return false } ?: return false
    library.saveFromHardcover(workId, book.title, book.authors)
    return true
}
