/*
 * Maps an index in the collection list to that collection's key.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookCollection

private class CollectionKey(
    private val key: (BookCollection) -> Any,
    private val items: List<BookCollection>,
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
