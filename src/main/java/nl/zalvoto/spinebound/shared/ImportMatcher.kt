package nl.zalvoto.spinebound.shared

/**
 * Zet een geïmporteerde rij om naar een BookData en geeft tegelijk een oordeel
 * bij: hoe zeker is deze match?
 *
 *  - Een geldige ISBN wordt eerst opgezocht. Stemt de titel overeen, dan is dat
 *    het boek: HIGH als ook de auteur klopt, anders MEDIUM.
 *  - Anders wordt gezocht op titel + eerste auteur; alleen als er precies één
 *    passend boek is, wordt dat gekozen. Meerdere passende boeken geven LOW
 *    zonder gekozen boek.
 */
class ImportMatcher(
    private val lookup: BookLookup,
) {
    suspend fun match(row: BookshelfRow, tolerateOutages: Boolean = false): ImportMatch {
        val issues = mutableListOf<MatchIssue>()
        val notes = mutableListOf<String>()
        val rowTitle = row.cleanTitle
        val isbn = row.isbn?.let { Isbn.parse(it) }
        // An unparseable ISBN skips step 1 entirely and goes straight to the title search.
        if (row.isbn != null && isbn == null) issues += MatchIssue.INVALID_ISBN

        var confidence = MatchConfidence.NONE
        var book: BookData? = null
        val candidates = mutableListOf<BookData>()

        // 1. Eerst de ISBN opzoeken; alleen bij een kloppende titel wordt dat het boek.
        if (isbn != null) {
            val result = lookup.lookup(isbn, false)
            checkOutages(tolerateOutages, issues, notes, result.failed, result.unavailable)
            if (result is LookupResult.Found) {
                val found = cleaned(result.book)
                candidates += found
                // A found book is a candidate even when its title disagrees, but only a matching
                // title makes it the chosen book.
                val titleOk = titlesAgree(rowTitle, found.title)
                val authorOk = authorsAgree(row.authors, found.authors)
                if (!titleOk) issues += MatchIssue.TITLE_DIFFERS
                if (!authorOk) issues += MatchIssue.AUTHOR_DIFFERS
                if (!titleOk || !authorOk) {
                    val by = found.authors.joinToString().ifEmpty { "?" }
                    notes += "the ISBN is \"${found.title}\" by $by on ${found.source.label}"
                }
                if (titleOk) {
                    book = withArticleFrom(found, rowTitle)
                    confidence =
                        if (authorOk) MatchConfidence.HIGH else MatchConfidence.MEDIUM
                }
            } else {
                issues += MatchIssue.ISBN_UNKNOWN
            }
        }

        // 2. Geen bruikbaar ISBN-resultaat: zoeken op titel + auteur, en alleen
        // kiezen als er precies één match is.
        if (book == null) {
            // This also runs when the ISBN was found but its title disagreed, so both lookups can
            // add candidates.
            val result = lookup.search(rowTitle, row.authors.firstOrNull())
            checkOutages(tolerateOutages, issues, notes, result.failed, result.unavailable)
            // Titles and authors are checked before merging, so only agreeing results are merged
            // into one book.
            val matches = result.books.map { cleaned(it) }
                .filter { titlesAgree(rowTitle, it.title) && authorsAgree(row.authors, it.authors) }
                .let { mergeSameBook(it) }
                // een gevonden boek krijgt de ISBN uit de rij
                .map { it.copy(isbn = isbn) }
            candidates += matches
            when {
                matches.size == 1 -> {
                    val one = withArticleFrom(matches.single(), rowTitle)
                    book = one
                    // TITLE_DIFFERS can only come from step 1, meaning the ISBN points to another
                    // title; a title-search match is then only LOW.
                    confidence = if (MatchIssue.TITLE_DIFFERS in issues) {
                        MatchConfidence.LOW
                    } else {
                        MatchConfidence.MEDIUM
                    }
                    notes += "found by title + author on ${one.source.label}"
                }
                matches.size > 1 -> {
                    issues += MatchIssue.SEVERAL_CANDIDATES
                    confidence = MatchConfidence.LOW
                }
                // Reached when no search match survived but the ISBN lookup added a candidate
                // whose title disagreed; that candidate is kept and the row is rated LOW.
                candidates.isEmpty() -> issues += MatchIssue.NO_CANDIDATE
                else -> confidence = MatchConfidence.LOW
            }
        }

        // Series and cover are reconciled only when a book was chosen.
        val final = book?.let {
            val (series, problems, series_notes) = reconcileSeries(
                it.series,
                row.seriesHints.map { hint -> hint.second },
            )
            issues += problems
            notes += series_notes
            withIsbnCover(it.copy(series = series))
        }
        // The summary comes first, and distinct drops notes repeated by both lookups.
        val summary = listOf(summary(confidence, final)) + issues.map { it.label } + notes
        return ImportMatch(
            confidence = confidence,
            book = final,
            candidates = candidates.distinct(),
            issues = issues.distinct(),
            note = summary.distinct().joinToString("; "),
        )
    }

    /** Onbereikbare bronnen: zonder tolereren een SourceUnavailable, anders
     *  krijgt de rij SOURCE_INCOMPLETE en een toelichting. */
    private fun checkOutages(
        tolerateOutages: Boolean,
        issues: MutableList<MatchIssue>,
        notes: MutableList<String>,
        failed: Map<LookupSource, String>,
        unavailable: Set<LookupSource>,
    ) {
        if (unavailable.isEmpty()) return
        val detail = unavailable.joinToString("; ") { "${it.label}: ${failed[it]}" }
        // Without toleration, an outage in the ISBN step aborts the whole match before the title
        // search is tried.
        if (!tolerateOutages) throw SourceUnavailable(detail)
        issues += MatchIssue.SOURCE_INCOMPLETE
        notes += "unavailable: $detail"
    }

    private fun summary(confidence: MatchConfidence, book: BookData?): String = when (confidence) {
        MatchConfidence.HIGH -> "ISBN found on ${book?.source?.label}, title and author agree"
        MatchConfidence.MEDIUM -> "probable match"
        MatchConfidence.LOW -> "uncertain"
        MatchConfidence.NONE -> "not found"
    }
}
