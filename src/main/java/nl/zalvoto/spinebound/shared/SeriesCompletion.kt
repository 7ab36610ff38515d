package nl.zalvoto.spinebound.shared

/**
 * How series progress was counted: on the shelf alone, among audiobooks, among e-books, or
 * across formats together.
 */
enum class SeriesCompletion { SHELF, AUDIOBOOK, EBOOK, ACROSS_FORMATS }
