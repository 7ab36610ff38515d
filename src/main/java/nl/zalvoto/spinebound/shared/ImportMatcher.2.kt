package nl.zalvoto.spinebound.shared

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
    return base.substringBefore(':').words()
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
        .map { form -> form.words().replace(leadingArticle, "") }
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

private fun surname(author: String): String = author.words().substringAfterLast(' ')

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
    if (articleWord.matches(leadingWord.words()) &&
        !leadingArticle.containsMatchIn(title.words()) &&
        restored.words() == csvTitle.words()
    ) {
        return copy(title = restored)
    }
    return this
}
