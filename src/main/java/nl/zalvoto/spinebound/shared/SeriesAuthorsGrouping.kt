/*
 * Adapts SeriesAuthors rows into a Kotlin Grouping keyed by seriesId, for per-series eachCount,
 * fold or reduce.
 */
package nl.zalvoto.spinebound.shared

class SeriesAuthorsGrouping(
    private val source: Iterable<SeriesAuthors>,
) : kotlin.collections.Grouping<SeriesAuthors, Any?> {
    override fun sourceIterator(): Iterator<SeriesAuthors> = source.iterator()

    override fun keyOf(element: SeriesAuthors): Any? = element.seriesId
}
