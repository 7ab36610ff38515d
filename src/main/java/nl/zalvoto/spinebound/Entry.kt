/*
 * Rows of a book list: a letter header, a single book, or a box set paired with its books.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem

internal sealed interface Entry {
    data class Header(val letter: Char) : Entry
    data class Book(val book: BrowseItem) : Entry
    data class Box(val box: BoxSet, val books: List<BrowseItem>) : Entry
}
