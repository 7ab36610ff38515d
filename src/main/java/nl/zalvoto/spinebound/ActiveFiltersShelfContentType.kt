/*
 * Maps a lazy-list index to the content type of its item.
 */
package nl.zalvoto.spinebound

class ActiveFiltersShelfContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
