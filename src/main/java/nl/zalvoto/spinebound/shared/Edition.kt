package nl.zalvoto.spinebound.shared

/**
 * One edition of a book, described by its page count and [BookFormat]. Either field may be `null`.
 */
data class Edition(val pages: Int?, val format: BookFormat?)
