package nl.zalvoto.spinebound.shared

/** Hardcover's match for the book, by ISBN or else by title and author; null when none is found. */
suspend fun hardcoverDescription(
    hc: HardcoverBooks,
    isbn: Isbn?,
    title: String,
    author: String?,
): HardcoverBook? = hc.find(isbn, title, author)
