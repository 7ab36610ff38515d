package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData

/** Hands a book back unchanged. */
internal val passThroughBook: suspend (BookData) -> BookData = { it }
