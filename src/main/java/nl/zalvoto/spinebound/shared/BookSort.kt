/*
 * Declares a five-constant enum; reordering constants changes their ordinal() values.
 */
package nl.zalvoto.spinebound.shared

enum class BookSort { RECENT, TITLE, AUTHOR, RATING, SERIES }
