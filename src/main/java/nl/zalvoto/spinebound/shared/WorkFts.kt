/*
 * Holds a book's searchable text, with all authors in one string and both ISBNs optional.
 */
package nl.zalvoto.spinebound.shared

data class WorkFts(
    val title: String,
    val authors: String,
    val isbn13: String?,
    val isbn10: String?,
)
