package nl.zalvoto.spinebound.shared

/**
 * A followed [series] with its progress derived from the library [books]: which positions there
 * are titles for, and how far through the series each reader is ([readBy]).
 */
data class SeriesSummary(
    val series: Series,
    val books: List<BrowseItem>,
) {
    /** Progress across every format. */
    val progress: SeriesProgress = progressOf { true }

    /** Progress across the shelf: every format that isn't digital. */
    val shelf: SeriesProgress = progressOf { !it.isDigital }

    /**
     * The first of shelf, audiobook, e-book or all formats together that the series is whole in,
     * or null while it still has missing volumes.
     */
    val completion: SeriesCompletion? = when {
        // Order decides the label: a series whole on the shelf reports SHELF even if also whole in
        // audio or e-book, and ACROSS_FORMATS only applies when no single group completes it.
        shelf.isWhole -> SeriesCompletion.SHELF
        progressIn(BookFormat.AUDIOBOOK).isWhole -> SeriesCompletion.AUDIOBOOK
        progressIn(BookFormat.EBOOK).isWhole -> SeriesCompletion.EBOOK
        progress.isWhole -> SeriesCompletion.ACROSS_FORMATS
        else -> null
    }

    /** Progress across one [format]. */
    fun progressIn(format: BookFormat): SeriesProgress = progressOf { it == format }

    /**
     * distinctBy keeps one copy per work, so several editions in matching formats fill a position
     * once.
     */
    private fun progressOf(format: (BookFormat) -> Boolean): SeriesProgress =
        seriesProgress(
            books.filter { format(it.item.copy.format) }
                .distinctBy { it.item.work.id }
                .map { position(it) },
            totalVolumes = series.totalVolumes,
        )

    /**
     * The authorship the library shows for this series: the author(s) on strictly more than half
     * of its distinct works. When nobody reaches that, the most frequent author is returned
     * instead; the list is only empty when the works have no authors at all.
     */
    fun primaryAuthors(): List<String> {
        // Equal works are counted once, however many copies the library holds.
        val editions = books.map { it.item.work }.distinct()
        // An author listed twice on one work still counts once for it.
        val counts = editions.flatMap { it.authors.distinct() }
            .groupingBy { it }
            .eachCount()
        // Strictly more than half: with 4 works an author needs 3 (3 > 2.0); with 3 works, 2 is
        // enough (2 > 1.5).
        val majority = editions.size / 2.0
        // In the fallback, a tie for most frequent still yields only one author.
        return counts.entries.sortedByDescending { it.value }
            .filter { it.value > majority }
            .ifEmpty { counts.entries.sortedByDescending { it.value }.take(1) }
            .map { it.key }
    }

    /** A title's place in this series, in the series' own units. */
    fun position(book: BrowseItem): Double? =
        book.item.series.firstOrNull { it.series.id == series.id }?.entry?.position

    /** How many volumes one [readerId] has read. */
    fun readBy(readerId: String): Int =
        volumes().count { it is Volume.Owned && it.readBy(readerId) }

    /** Volumes the library has at least one edition of. */
    val ownedVolumes: Int get() = volumes().count { it is Volume.Owned }

    /** How many of these volumes belong to the series but sit outside its numbering. */
    val inBetweenVolumes: Int get() = volumes().count { it is Volume.Owned && it.isInBetween }

    /** How many in-between volumes one [readerId] has read. */
    fun readInBetweenBy(readerId: String): Int =
        volumes().count { it is Volume.Owned && it.isInBetween && it.readBy(readerId) }

    /**
     * The series, one volume at a time: owned volumes and missing positions together, ordered by
     * position, with volumes that have no position sorted last.
     */
    fun volumes(): List<Volume> =
        (ownedGrouped() + progress.missing.map(Volume::Missing))
            .sortedBy { it.position ?: Double.MAX_VALUE }
}
