package nl.zalvoto.spinebound

/** Orders map entries by value, highest first. */
class EntryValueDescending : Comparator<Map.Entry<*, Int>> {
    /**
     * Swapped arguments give descending order; equal values compare as 0.
     */
    override fun compare(o1: Map.Entry<*, Int>, o2: Map.Entry<*, Int>): Int =
        compareValues(o2.value, o1.value)
}
