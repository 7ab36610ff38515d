package nl.zalvoto.spinebound.shared

/**
 * Lazy grouping; callers pick the fold, e.g. eachCount() for name frequencies.
 */
class CanonicalAuthorsGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    /** Each name is its own key. */
    override fun keyOf(element: String): String = element
}
