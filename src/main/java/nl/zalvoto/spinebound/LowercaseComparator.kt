/*
 * Sorts values ignoring case by lowercasing both; each must be a String.
 */
package nl.zalvoto.spinebound

class LowercaseComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int = (o1 as String).lowercase()
            .compareTo((o2 as String).lowercase())
}
