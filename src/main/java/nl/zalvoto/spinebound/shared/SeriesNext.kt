package nl.zalvoto.spinebound.shared

/**
 * The [next] volume of the series described by [summary], after [readCount] read books.
 */
data class SeriesNext(
    val summary: SeriesSummary,
    val next: BrowseItem,
    val readCount: Int,
)
