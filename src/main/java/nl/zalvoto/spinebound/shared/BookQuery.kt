package nl.zalvoto.spinebound.shared

/**
 * What the user asks the shelf about: a sort order, a [filter], and an optional [readerId]
 * to drill into — null shows the whole shelf, a profile id scopes to that reader.
 */
data class BookQuery(
    val sort: BookSort = BookSort.RECENT,
    val filter: BookFilter = BookFilter(),
    val readerId: String? = null,
)

/**
 * A missing entry is unread. READ always counts as read, and a set end date counts unless the
 * status is DNF.
 */
fun ReadingEvent?.isRead(): Boolean =
    this != null && (status == ReadingStatus.READ || (endedAt != null && status != ReadingStatus.DNF))

/** Where the copy stands on the shelf; removed copies have no state. */
fun Copy.state(): CopyState? = when (status) {
    CopyStatus.OWNED -> CopyState.ON_SHELF
    CopyStatus.LENT -> CopyState.LENT_OUT
    CopyStatus.BORROWED -> CopyState.BORROWED
    CopyStatus.REMOVED -> null
}

/** Apply [query]'s filters and sort to a list of [BrowseItem]s.
 *
 *  Read state, reading status, and rating are evaluated against `query.readerId`'s own
 *  [BrowseItem.reading] entry.
 *
 *  A work the reader hasn't rated (null [ReadingEvent.ratingQuarters]) counts as 0 quarters,
 *  both for the minimum-rating filter and for [BookSort.RATING]. */
fun List<BrowseItem>.queried(query: BookQuery): List<BrowseItem> {
    val f = query.filter
    // Without a readerId this is always null. Status filters then pass only with noStatus, and a
    // read-state filter passes only for unread.
    fun reading(i: BrowseItem) = query.readerId?.let { i.reading[it] }
    fun matches(i: BrowseItem): Boolean {
        // A work passes if any one of its owners is selected.
        if (f.owners.isNotEmpty() && i.item.owners.none { it.id in f.owners }) return false
        val state = i.item.copy.state()
        // With no copy-state filter, every copy passes except a borrowed one.
        val onFilter = if (f.copyStates.isEmpty()) state != CopyState.BORROWED
            else state in f.copyStates
        if (!onFilter) return false
        if (f.author != null && f.author !in i.item.work.authors) return false
        if (f.statuses.isNotEmpty() || f.noStatus) {
            val status = reading(i)?.status
            // A work with no status passes only when noStatus is set. With statuses empty and
            // noStatus set, only unstatused works remain.
            if (status == null) { if (!f.noStatus) return false }
            else if (status !in f.statuses) return false
        }
        if (f.readState != null && reading(i).isRead() != (f.readState == ReadState.READ)) return false
        if (f.shelves.isNotEmpty() || f.noShelf) {
            val shelf = i.item.copy.shelfId
            // Same rule as statuses: an unshelved copy needs noShelf, and a shelved one must be in
            // the set.
            if (shelf == null) { if (!f.noShelf) return false }
            else if (shelf !in f.shelves) return false
        }
        // Rating is the reader's own opinion of the work (same read as the sort below) — unrated
        // counts as 0 quarters.
        f.minRatingQuarters?.let { if ((reading(i)?.ratingQuarters ?: 0) < it) return false }
        if (f.genres.isNotEmpty() && i.item.genres.none { it.genre in f.genres }) return false
        // A BrowseItem lacking every tag in this set simply doesn't match.
        if (f.tags.isNotEmpty() && i.item.tags.none { it.id in f.tags }) return false
        // Formats are matched by home medium, not by the raw format value.
        if (f.formats.isNotEmpty() && i.item.copy.format.homeMedium !in f.formats) return false
        if (f.needsDetails && !i.item.work.needsDetails) return false
        return true
    }
    val byTitle = Comparator<BrowseItem> { a, b ->
        compareValues(a.item.work.title.lowercase(), b.item.work.title.lowercase())
    }
    return filter(::matches).let { filtered ->
        when (query.sort) {
            // Newest first.
            BookSort.RECENT -> filtered.sortedWith { a, b ->
                compareValues(b.item.copy.addedAt, a.item.copy.addedAt)
            }
            BookSort.TITLE -> filtered.sortedWith(byTitle)
            BookSort.AUTHOR -> filtered.sortedWith(
                compareBy<BrowseItem> { authorKey(it.item.work) }.then(byTitle)
            )
            // Equal ratings, including all unrated works at 0, fall back to title order.
            BookSort.RATING -> filtered.sortedWith(
                Comparator<BrowseItem> { a, b ->
                    compareValues(reading(b)?.ratingQuarters ?: 0, reading(a)?.ratingQuarters ?: 0) // high → low
                }.then(byTitle)
            )
            BookSort.SERIES -> {
                fun primary(i: BrowseItem) = i.item.primarySeries
                // Works with a series come first, ordered by case-folded series name. Unpositioned
                // entries sort last within a series, and title breaks ties.
                filtered.sortedWith(
                    compareBy<BrowseItem> { primary(it) == null } // works without a series trail
                        .then { a, b ->
                            compareValues(primary(a)?.series?.name?.lowercase(), primary(b)?.series?.name?.lowercase())
                        }
                        .then { a, b ->
                            compareValues(
                                primary(a)?.entry?.position ?: Double.MAX_VALUE,
                                primary(b)?.entry?.position ?: Double.MAX_VALUE
                            )
                        }
                        .then(byTitle)
                )
            }
        }
    }
}

/** The sort key "by author": the last space-separated token of the first author, case-folded.
 *  Compound surnames ("Johannes de Silentio") group under their final token. */
fun authorKey(work: Work): String =
    work.authors.firstOrNull()?.trim()?.substringAfterLast(' ')?.lowercase().orEmpty()

/** Index letter for [text]: [A-Z] when the text leads alphabetically, `#` otherwise
 *  (digits, non-Latin names, and empty text all file under the one bucket). */
fun letterOf(text: String): Char {
    // For example, "  zola" gives 'Z', while "émile" gives 'É', which is outside A..Z, so it gives
    // '#'.
    val c = text.trim().firstOrNull()?.uppercaseChar() ?: return '#'
    return if (c in 'A'..'Z') c else '#'
}

/** Other works in the pool sharing an author with [work], non-BORROWED, distinct by
 *  work.id, title-sorted. The author identity is [Work.authors]. */
fun moreByAuthors(
    items: List<BrowseItem>,
    work: Work,
): List<ShelfItem> {
    // Authors whose match key is empty are dropped. With none left, nothing can match.
    val authorKeys = work.authors.map(::authorMatchKey).filter { it.isNotEmpty() }.toSet()
    if (authorKeys.isEmpty()) return emptyList()
    return items
        .map { it.item }
        .filter {
            it.work.id != work.id &&
                it.copy.status != CopyStatus.BORROWED &&
                it.work.authors.any { name -> authorMatchKey(name) in authorKeys }
        }
        .distinctBy { it.work.id }
        .sortedBy { it.work.title.lowercase() }
}

/** The detail screen's "other copies" lists: exact copies of the same work, and copies of a
 *  different work that is the same book. A different work IS the same book when it shares a
 *  series position with the current work, or matching title words with a shared author. */
fun copiesOfWork(
    items: List<BrowseItem>,
    work: Work,
    places: List<SeriesPlace>,
): CopiesOfWork {
    /* printed before digital, then oldest → newest. */
    val order: Comparator<ShelfItem> = compareBy({ it.copy.format.isDigital }, { it.copy.addedAt })
    val pool = items.map { it.item }
    val currentTitle = words(work.title)
    val currentAuthors = work.authors.map(::authorMatchKey).filter { it.isNotEmpty() }.toSet()
    // Only entries with a position count, keyed by the (seriesId, position) pair.
    val currentPositions = places.mapNotNull { place -> place.entry.position?.let { place.entry.seriesId to it } }.toSet()

    /* Same BOOK: a shared series position, or matching title words with a shared author. */
    fun sameBook(item: ShelfItem): Boolean {
        if (item.series.any { place ->
                val pos = place.entry.position ?: return@any false
                place.entry.seriesId to pos in currentPositions
            }) return true
        // An empty title never matches, so untitled works qualify only through a shared series
        // position.
        return currentTitle.isNotEmpty() && words(item.work.title) == currentTitle &&
            item.work.authors.any { authorMatchKey(it) in currentAuthors }
    }

    // The two lists never overlap, because they split on work id.
    return CopiesOfWork(
        same = pool.filter { it.work.id == work.id }.sortedWith(order),
        others = pool.filter { it.work.id != work.id && sameBook(it) }.sortedWith(order),
    )
}
