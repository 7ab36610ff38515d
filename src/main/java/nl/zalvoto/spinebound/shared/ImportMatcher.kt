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
                val found = result.book.cleaned()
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
                    book = found.withArticleFrom(rowTitle)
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
            val matches = result.books.map { it.cleaned() }
                .filter { titlesAgree(rowTitle, it.title) && authorsAgree(row.authors, it.authors) }
                .let { mergeSameBook(it) }
                // een gevonden boek krijgt de ISBN uit de rij
                .map { it.copy(isbn = isbn) }
            candidates += matches
            when {
                matches.size == 1 -> {
                    val one = matches.single().withArticleFrom(rowTitle)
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
            it.copy(series = series).withIsbnCover()
        }
        // The summary comes first, and distinct drops notes repeated by both lookups.
        val summary = listOf(summary(confidence, final)) + issues.map { it.label } + notes
        return ImportMatch(
            confidence = confidence,
            chosen = final,
            candidates = candidates.distinct(),
            issues = issues.distinct(),
            reason = summary.distinct().joinToString("; "),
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

private val articleWord = Regex("")
private val trailingParenthetical = Regex("")

internal val LookupSource.label: String
    get() = when (this) {
        LookupSource.OPEN_LIBRARY -> "Open Library"
        LookupSource.GOOGLE_BOOKS -> "Google Books"
        LookupSource.HARDCOVER -> "Hardcover"
        LookupSource.MANUAL -> "manual entry"
    }

private fun titleKey(title: String): String {
    val base = seriesFromTitle(title)?.first ?: title
    return words(base.substringBefore(':'))
}

/**
 * Normalized forms of a title: the full title without its trailing
 * parenthetical and with "&" read as "and", and its main title before any
 * colon. Both are reduced to words with the leading article dropped;
 * empty forms are left out.
 */
private fun titlesAgreeForms(title: String): List<String> {
    val base = seriesFromTitle(title)?.first ?: title
    val noParen = base.replace(trailingParenthetical, "").replace("&", " and ")
    return listOf(noParen, noParen.substringBefore(':'))
        .map { form -> words(form).replace(leadingArticle, "") }
        .filter { form -> form.isNotEmpty() }
        .distinct()
}

/**
 * Whether a CSV title and a source title name the same work: some forms are
 * equal, or a form of at least three parts is extended by the other at a word
 * boundary, or the parts of the full forms overlap by a Jaccard index of at
 * least 0.8.
 */
internal fun titlesAgree(csv: String, source: String): Boolean {
    val cf = titlesAgreeForms(csv)
    val sf = titlesAgreeForms(source)
    if (cf.isEmpty() || sf.isEmpty()) return false
    if (cf.any { it in sf }) return true
    for (j in cf) for (k in sf) {
        val (shorter, longer) = if (j.length <= k.length) j to k else k to j
        if (shorter.split(*charArrayOf()).size >= 3 && longer.startsWith("$shorter ")) return true
    }
    // Otherwise compare the part sets of the full forms.
    val ws1 = cf.first().split(*charArrayOf()).toSet()
    val ws2 = sf.first().split(*charArrayOf()).toSet()
    val jaccard = ws1.intersect(ws2).size.toDouble() / ws1.union(ws2).size.toDouble()
    return jaccard >= 0.8
}

/**
 * Whether two author lists plausibly name the same people, by author match
 * key or by a surname of at least three characters. Empty on either side is
 * neutral and counts as agreement.
 */
internal fun authorsAgree(csv: List<String>, source: List<String>): Boolean {
    if (csv.isEmpty() || source.isEmpty()) return true
    val keys = csv.map { authorMatchKey(it) }.toSet()
    val surnames = csv.map { surname(it) }.filter { it.length >= 3 }.toSet()
    return source.any { authorMatchKey(it) in keys || surname(it) in surnames }
}

private fun surname(author: String): String = words(author).substringAfterLast(' ')

/**
 * Merges entries that share a title key and the match key of their first
 * author. The first entry of each group is kept, with the first available
 * cover, Open Library id and series taken from the whole group.
 */
internal fun mergeSameBook(books: List<BookData>): List<BookData> {
    val groups = books.groupBy { "${titleKey(it.title)}|${it.authors.firstOrNull()?.let { author -> authorMatchKey(author) }}" }
    return groups.values.map { cell ->
        val best = cell.first()
        val series = cell.firstOrNull { it.series.isNotEmpty() }?.series.orEmpty()
        best.copy(
            coverUrl = cell.firstNotNullOfOrNull { it.coverUrl },
            openLibraryId = cell.firstNotNullOfOrNull { it.openLibraryId },
            series = series,
        )
    }
}

/**
 * Compares the series a source reports with the series the CSV names.
 * Series are matched by series key, also against the parents of the
 * source's series; mismatches produce readable notes.
 */
fun reconcileSeries(source: List<SeriesHint>, csv: List<SeriesHint>): SeriesReconciliation {
    val distinctCsv = csv.distinctBy { seriesKey(it.name) }
    if (source.isEmpty()) {
        if (distinctCsv.isEmpty()) return SeriesReconciliation(emptyList(), emptyList(), emptyList())
        return SeriesReconciliation(distinctCsv, listOf(MatchIssue.SERIES_ONLY_IN_CSV), emptyList())
    }
    val known = source + source.mapNotNull { it.parent }
    val notes = csv.mapNotNull { hint ->
        val match = known.firstOrNull { seriesKey(it.name) == seriesKey(hint.name) }
        when {
            match == null -> "CSV says ${hint.label()}, source ${source.joinToString { it.label() }}"
            match.position != null && hint.position != null && match.position != hint.position ->
                "CSV says ${hint.label()}, source ${match.label()}"
            else -> null
        }
    }.distinct()
    return SeriesReconciliation(
        source,
        if (notes.isEmpty()) emptyList() else listOf(MatchIssue.SERIES_DIFFERS),
        notes,
    )
}

/** The series in [source], or one of their parents, that shares its series key with [hint]. */
fun sameSeries(source: List<SeriesHint>, hint: SeriesHint): SeriesHint? =
    (source + source.mapNotNull { it.parent }).firstOrNull { seriesKey(it.name) == seriesKey(hint.name) }

private fun SeriesHint.label(): String =
    name + (position?.let { " #" + if (it % 1.0 == 0.0) it.toInt().toString() else it.toString() } ?: "")

/**
 * Tidies the title and takes a series hint parsed from it when the entry
 * has no series of its own.
 */
internal fun BookData.cleaned(): BookData {
    val rawTitle = title.trim().trimEnd(*charArrayOf()).trim().replace(" :", ":")
    val parsed = seriesFromTitle(rawTitle)
    val newTitle = parsed?.first ?: rawTitle

    // Series hint parsed from the title, used only when no series is known.
    val seriesHint = parsed?.second
    val newSeries = if (series.isNotEmpty()) series else listOfNotNull(seriesHint)

    return copy(
        title = newTitle,
        series = newSeries,
    )
}

/**
 * Restores the leading article of the CSV title when this title lacks one
 * and the restored title reads the same as the CSV title.
 */
internal fun BookData.withArticleFrom(csvTitle: String): BookData {
    val leadingWord = csvTitle.substringBefore(' ')
    val restored = "$leadingWord $title"
    if (articleWord.matches(words(leadingWord)) &&
        !leadingArticle.containsMatchIn(words(title)) &&
        words(restored) == words(csvTitle)
    ) {
        return copy(title = restored)
    }
    return this
}
