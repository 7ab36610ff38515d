package nl.zalvoto.spinebound.shared

/**
 * A search/filter over the collection.
 */
data class BookFilter(
    val owners: Set<String> = emptySet(),
    val statuses: Set<ReadingStatus> = emptySet(),
    val minRatingQuarters: Int? = null,
    val shelves: Set<String> = emptySet(),
    val noShelf: Boolean = false,
    val copyStates: Set<CopyState> = emptySet(),
    val author: String? = null,
    val genres: Set<Genre> = emptySet(),
    val tags: Set<String> = emptySet(),
    val formats: Set<Medium> = emptySet(),
    val needsDetails: Boolean = false,
    /** Only books with no reading status set. */
    val noStatus: Boolean = false,
    /** Only books in the given read state. */
    val readState: ReadState? = null,
) {
    /**
     * Compares every constructor field against its default, so the filter is empty only while all
     * sets are empty, flags false and optional values null.
     */
    val isEmpty: Boolean get() = this == BookFilter()
}
