/*
 * Turns a lazy-list index into the key of its item.
 */
package nl.zalvoto.spinebound

class ActiveFiltersItemKey(private val key: (Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
