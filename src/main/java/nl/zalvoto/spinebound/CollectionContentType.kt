/*
 * Maps an index in the collection list to that collection's content type; an index outside the
 * list throws.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookCollection

private class CollectionContentType(
    private val contentType: (BookCollection) -> Any?,
    private val items: List<BookCollection>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
