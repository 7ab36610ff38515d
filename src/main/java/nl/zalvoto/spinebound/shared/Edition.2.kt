package nl.zalvoto.spinebound.shared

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
