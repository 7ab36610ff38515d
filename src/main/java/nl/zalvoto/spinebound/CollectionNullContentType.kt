/*
 * Returns null as the content type for every collection it is given.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookCollection

private object CollectionNullContentType : (BookCollection) -> Any? {
    override fun invoke(collection: BookCollection) = null
}
