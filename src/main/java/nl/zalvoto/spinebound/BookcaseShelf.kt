/*
 * Holds a shelf's optional id, name, books and manual flag.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BrowseItem

class BookcaseShelf(
    val id: String?,
    val name: String,
    val books: List<BrowseItem>,
    val manual: Boolean,
)
