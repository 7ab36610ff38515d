package nl.zalvoto.spinebound.shared

// ── Search match ────────────────────────────────────────────────────────────
// The Hardcover book for the typed title and author, mapped like a search result.

/** The Hardcover book for [title]+[author], mapped like a [BookLookup.search] row; null when
 *  nothing came up. */
suspend fun BookLookup.searchMatch(books: HardcoverBooks, title: String, author: String?): BookData? =
    books.find(null, title, author)?.let { it.toBookData(null) }
