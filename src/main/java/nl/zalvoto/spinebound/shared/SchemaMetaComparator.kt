package nl.zalvoto.spinebound.shared

import kotlin.comparisons.compareValues

/** Orders rows by the integer held in their second column. */
class SchemaMetaComparator<T> : Comparator<List<String?>> {
    /**
     * Compares numerically, so "10" sorts after "9"; a null or non-integer value throws.
     */
    override fun compare(a: List<String?>, b: List<String?>): Int =
        compareValues(a[1]!!.toInt(), b[1]!!.toInt())
}
