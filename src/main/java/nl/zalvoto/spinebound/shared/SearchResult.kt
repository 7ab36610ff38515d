package nl.zalvoto.spinebound.shared

/** Result of a book search across lookup sources. */
data class SearchResult(
    val books: List<BookData>,
    /** Sources that failed, each with an error message. */
    val failed: Map<LookupSource, String> = emptyMap(),
    /** Sources that were unavailable. */
    val unavailable: Set<LookupSource> = emptySet(),
)
