/*
 * Orders tags by lowercased name, so names differing only in case compare equal.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Tag

class TagNameComparator : Comparator<Tag> {
    override fun compare(first: Tag, second: Tag): Int {
        return compareValues(first.name.lowercase(), second.name.lowercase())
    }
}
