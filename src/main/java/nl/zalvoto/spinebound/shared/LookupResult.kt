package nl.zalvoto.spinebound.shared

/**
 * The outcome of a lookup: the book if anything knows it, plus which sources failed
 * and which were unavailable.
 */
sealed interface LookupResult {
    /**
     * Both variants carry these, so a Found result can still report sources that failed or were
     * unavailable.
     */
    val failed: Map<LookupSource, String>
    val unavailable: Set<LookupSource>

    data class Found(
        val book: BookData,
        override val failed: Map<LookupSource, String> = emptyMap(),
        override val unavailable: Set<LookupSource> = emptySet(),
    ) : LookupResult

    /** Nothing came back. */
    data class NotFound(
        override val failed: Map<LookupSource, String> = emptyMap(),
        override val unavailable: Set<LookupSource> = emptySet(),
    ) : LookupResult
}
