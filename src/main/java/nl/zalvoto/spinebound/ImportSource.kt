package nl.zalvoto.spinebound

/**
 * Which service an import reads its books from.
 */
enum class ImportSource { BOOKSHELF, GOODREADS }
