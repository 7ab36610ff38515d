package nl.zalvoto.spinebound.shared

/**
 * One edition of a book, described by its page count and [BookFormat]. Either field may be `null`.
 */
data class Edition(val pages: Int?, val format: BookFormat?)

/** Maps a free-text format description to a coarse [BookFormat], null when unclear. */
public fun bookFormat(text: String): BookFormat? {
    val v = text.lowercase()
    // Lowercasing makes matching case-insensitive. The first matching branch wins, so audio beats
    // e-book, and e-book beats hardcover and paperback.
    return when {
        "audio" in v -> BookFormat.AUDIOBOOK
        "ebook" in v || "e-book" in v || "kindle" in v || "electronic" in v || "epub" in v ->
            BookFormat.EBOOK
        "hard" in v || "gebonden" in v || "board" in v || "library binding" in v ->
            BookFormat.HARDCOVER
        "paper" in v || "soft" in v || "pocket" in v || "mass market" in v || "trade" in v ||
            "ingenaaid" in v -> BookFormat.PAPERBACK
        else -> null
    }
}

/** One-line summary of an edition: publisher · year · pages · format. */
public fun Work.editionLine(): String =
    listOfNotNull(
        publisher,
        year?.let { "$it edition" },
        pageCount?.let { "$it pages" },
        format?.let { if (it == BookFormat.EBOOK) "e-book" else it.name.lowercase() },
    ).joinToString(" · ")

/**
 * Fetches a work's edition details by its ISBN-13. An empty edition when the work has no parseable ISBN-13; null when
 * the lookup finds nothing.
 */
public suspend fun fetchEdition(work: Work, lookup: BookLookup): Edition? {
    // A missing or unparseable ISBN gives an empty edition rather than null, so backfill saves it
    // and keeps going.
    val isbn = work.isbn13?.let { Isbn.parse(it) } ?: return Edition(null, null)
    return lookup.edition(isbn)
}

/**
 * Backfills editions for works saved without one. Stops at the first work whose lookup yields nothing.
 */
public suspend fun backfillEditions(
    library: Library,
    lookup: BookLookup,
): BackfillResult {
    val candidates = library.worksWithoutEdition()
    var updated = 0
    candidates.forEach { work ->
        val id = work.id
        // A null lookup ends the whole run, reporting only the works saved before it.
        val edition = fetchEdition(work, lookup) ?: return BackfillResult(updated, emptyMap(), false)
        library.saveEdition(id, edition)
        updated++
    }
    return BackfillResult(updated, emptyMap())
}
