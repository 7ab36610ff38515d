package nl.zalvoto.spinebound.shared

/** A box set with its own title, ISBN and cover. */
data class BoxSet(
    val id: String = newId(),
    val title: String,
    val isbn: String? = null,
    val coverUrl: String? = null,
    val coverHash: String? = null,
    val createdAt: Long = nowMillis(),
)

/**
 * Plans a box set's volumes without importing anything. Each position is
 * matched to a work already in [library], otherwise resolved by title and
 * ISBN through [lookup], otherwise left as a manual entry.
 */
suspend fun planBoxSet(
    library: Library,
    lookup: BookLookup?,
    box: BookData,
    /** The Work the box's own record maps to; it never counts as one of its volumes. */
    boxWorkId: String? = null,
): BoxSetPlan {
    var series = library.boxSetSeries(box, boxWorkId)
    // Nothing points at a series: ask the lookup for one and try again.
    if (series.works.isEmpty() && box.series.isEmpty() && box.boxSet?.titles.isNullOrEmpty())
        lookup?.withSeries(box)?.series?.takeIf { it.isNotEmpty() }
            ?.let { series = library.boxSetSeries(box.copy(series = it), boxWorkId) }
    val author = box.authors.firstOrNull()
    val contents = box.boxSet?.titles.orEmpty()
    // The box counts more volumes than its contents list.
    val sparse = contents.isNotEmpty() && (box.boxSet?.volumes ?: 0) > contents.size
    val rest = if (sparse) contents.toMutableList() else mutableListOf()
    // The series' volumes are only fetched when the contents don't cover the whole box.
    val external = if (contents.isEmpty() || sparse) lookup?.seriesVolumes(series.name, box.authors) ?: emptyList()
        else emptyList()
    val byPosition = external.associateBy { it.position }
    val first = box.boxSet?.first ?: 1
    val count = box.boxSet?.volumes ?: contents.size.takeIf { it > 0 } ?: series.total
        ?: byPosition.keys.maxOrNull() ?: series.works.keys.maxOrNull() ?: 0
    val volumes = (first until first + count).map { volume ->
        val inLibrary = series.works[volume]
        if (inLibrary != null) {
            markUsed(rest, inLibrary.first.title)
            BoxSetVolume(volume, inLibrary.first.toBookData(), inLibrary.first.id, inLibrary.second)
        } else {
            val title = when {
                sparse -> byPosition[volume]?.title?.also { markUsed(rest, it) } ?: rest.removeFirstOrNull()
                else -> contents.getOrNull(volume - first) ?: byPosition[volume]?.title
            }
            if (title == null) BoxSetVolume(volume, BookData(title = "", authors = box.authors, isbn = null, source = LookupSource.MANUAL))
            else {
                library.workTitled(title, author)?.takeIf { it.first.id != boxWorkId }?.let { (work, owned) ->
                    BoxSetVolume(volume, work.toBookData(), work.id, owned)
                } ?: run {
                    val hardcover = byPosition[volume]?.let {
                        BookData(title = it.title, authors = it.authors.ifEmpty { box.authors }, isbn = it.isbn,
                            coverUrl = it.coverUrl, source = LookupSource.HARDCOVER)
                    }
                    // A Hardcover entry with both ISBN and cover needs no title search.
                    val found = if (hardcover?.isbn != null && hardcover.coverUrl != null) null
                        else lookup?.findByTitle(title, author)
                    val merged = hardcover?.let {
                        it.copy(isbn = it.isbn ?: found?.isbn, coverUrl = it.coverUrl ?: found?.coverUrl,
                            openLibraryId = found?.openLibraryId)
                    } ?: found ?: BookData(title = title, authors = box.authors, isbn = null, source = LookupSource.MANUAL)
                    val book = merged.isbn?.let { isbn -> (lookup?.lookup(isbn) as? LookupResult.Found)?.book }
                    val data = book?.copy(
                        title = merged.title, authors = book.authors.ifEmpty { merged.authors }, isbn = merged.isbn,
                        coverUrl = merged.coverUrl ?: book.coverUrl, series = emptyList(), year = book.year ?: merged.year,
                        pages = book.pages ?: merged.pages, format = book.format ?: merged.format, boxSet = null,
                    ) ?: merged
                    BoxSetVolume(volume, data.copy(authors = data.authors.ifEmpty { box.authors }))
                }
            }
        }
    }
    return BoxSetPlan(series.name, volumes)
}

private fun markUsed(list: MutableList<String>, title: String) =
    list.removeAll { words(it) == words(title) }

private fun Work.toBookData() = BookData(
    title = title, authors = authors,
    isbn = isbn13?.let { Isbn.parse(it) }, coverUrl = coverUrl,
    openLibraryId = openLibraryId, googleBooksId = googleBooksId, source = LookupSource.MANUAL,
    coverHash = coverHash)
