package nl.zalvoto.spinebound.shared

/**
 * Importeren van een Goodreads-export.
 *
 * Wat hierin woont, is *gedrag*: welk plankje welke vastlegging wordt, wanneer
 * een boek "hetzelfde boek" is, wanneer re-importeren een niets-doen is.
 */

/** Voorvoegsel op de sleutel van een geïmporteerde regel — soort aan de sleutel te herkennen. */
const val GOODREADS_PREFIX = "goodreads:"

/** Komt deze regel uit een Goodreads-bestand? */
fun ImportRow.isGoodreads(): Boolean = importKey.startsWith(GOODREADS_PREFIX)

/** Alleen de cijfers en de X van een ISBN-cel; blijft er niets over, dan geen ISBN. */
private fun goodreadsIsbn(cell: String?): String? =
    cell?.filter { it.isDigit() || it == 'X' || it == 'x' }?.uppercase()?.ifEmpty { null }

/** Goodreads dateert met schuine streepjes, en kan de datum weglaten. */
private fun goodreadsDate(cell: String?): Long? = cell?.let { isoDateMillis(it.replace('/', '-')) }

/**
 * Een Goodreads-CSV inlezen.
 *
 * Elke regel krijgt een `Import Key` uit het lid, het *boek*, het *plankje* en de leesdatum,
 * zodat opnieuw importeren herkent wat er al staat.
 */
fun parseGoodreads(csv: String, memberId: String): List<BookshelfRow> {
    val rows = parseCsv(csv)
    val header = rows.firstOrNull()?.map { it.trim() }.orEmpty()
    // Header cells are trimmed first. Anything without these columns throws
    // IllegalArgumentException.
    require("Title" in header && "Exclusive Shelf" in header) { "Not a Goodreads export: no Title/Exclusive Shelf columns" }
    return rows.drop(1).filter { cells -> cells.any { it.isNotBlank() } }.map { cells ->
        val raw = BookshelfRow(header.zip(cells).filter { it.second.isNotBlank() }.toMap())
        val isbn = goodreadsIsbn(raw["ISBN13"]) ?: goodreadsIsbn(raw["ISBN"])
        val authors = listOfNotNull(raw["Author"], raw["Additional Authors"]).joinToString(", ")
        // Zonder Book Id valt de sleutel terug op de woorden van de titel.
        val bookId = raw["Book Id"] ?: words(raw["Title"].orEmpty())
        val shelf = raw["Exclusive Shelf"].orEmpty().lowercase()
        val readOn = raw["Date Read"].orEmpty()
        // Shelf and raw Date Read are part of the key. Moving a book to another shelf or adding a
        // new read date therefore gives a new key.
        val importKey = "$GOODREADS_PREFIX$memberId:$bookId:$shelf:$readOn"
        // The cleaned ISBN replaces the raw cell, with ISBN13 preferred. When neither cell holds
        // digits, no ISBN remains.
        BookshelfRow((raw.fields - "ISBN") + listOfNotNull("Import Key" to importKey, "Authors" to authors, isbn?.let { "ISBN" to it }))
    }
}

/**
 * Van het plankje naar de vastleggingen.
 *
 * Bij `read` wordt elke keer uit `Read Count` (hoogstens 50) een lezing; alleen de laatste
 * krijgt de datum en het cijfer.
 */
fun BookshelfRow.goodreadsReadings(memberId: String): List<PlannedReading> = when (this["Exclusive Shelf"]?.lowercase()) {
    "read" -> {
        val times = this["Read Count"]?.toIntOrNull() ?: 1
        // A missing, non-numeric, zero or negative count gives one reading. Example: 3 gives two
        // undated READs plus the dated, rated one.
        List((times.coerceIn(1, 50) - 1)) { PlannedReading(memberId, ReadingStatus.READ) } +
            PlannedReading(memberId, ReadingStatus.READ, endedAt = goodreadsDate(this["Date Read"]), ratingQuarters = ratingQuarters)
    }
    "currently-reading" -> listOf(PlannedReading(memberId, ReadingStatus.READING))
    "to-read" -> listOf(PlannedReading(memberId, ReadingStatus.WANT))
    else -> emptyList()
}

/**
 * Raakt deze regel een boek dat je al hebt?
 *
 * Het ISBN eerst, daarna titel + auteur. Een titel + auteur-treffer wint nooit van een
 * tegenstrijdig ISBN — daar is een mens voor, en die kan dan kiezen wie het is.
 */
fun matchGoodreads(row: BookshelfRow, works: List<Work>): ImportMatch {
    val title = row.cleanTitle
    val isbn = row.isbn?.let { Isbn.parse(it) }
    val issues = mutableListOf<MatchIssue>()
    // Een ISBN-cel die niet als ISBN te lezen is, telt als fout.
    if (row.isbn != null && isbn == null) issues.add(MatchIssue.INVALID_ISBN)
    val sameIsbn = isbn?.let { i -> works.firstOrNull { it.isbn13 == i.isbn13 } }
    if (sameIsbn != null) {
        val me = sameIsbn.asBook()
        // The ISBN found the book, but a different title lowers it to LOW instead of picking a
        // title match.
        return if (titlesAgree(title, sameIsbn.title)) {
            ImportMatch(MatchConfidence.HIGH, me, listOf(me), issues, reason = "ISBN is in your library")
        } else {
            ImportMatch(
                MatchConfidence.LOW, me, listOf(me), issues + MatchIssue.TITLE_DIFFERS,
                reason = "the ISBN is \"${sameIsbn.title}\" in your library",
            )
        }
    }
    if (isbn != null) issues += MatchIssue.ISBN_UNKNOWN
    val byName = works
        .filter { titlesAgree(title, it.title) && authorsAgree(row.authors, it.authors) }
        .map(Work::asBook)
    return when (byName.size) {
        1 -> {
            val me = byName.single()
            // HIGH als de woorden van de titel zonder serie gelijk zijn, anders MEDIUM.
            val bare = seriesFromTitle(title)?.first ?: title
            val sureEnough = words(bare) == words(me.title)
            ImportMatch(
                if (sureEnough) MatchConfidence.HIGH else MatchConfidence.MEDIUM,
                me, byName, issues.filter { it == MatchIssue.INVALID_ISBN },
                reason = "found by title + author in your library",
            )
        }
        0 -> ImportMatch(MatchConfidence.NONE, null, emptyList(), issues + MatchIssue.NO_CANDIDATE, reason = "not in your library")
        else -> ImportMatch(
            MatchConfidence.LOW, null, byName, issues + MatchIssue.SEVERAL_CANDIDATES,
            reason = "several books in your library fit",
        )
    }
}

/** Alles bij een gevonden werk, zoals de rest van de app het kent. */
private fun Work.asBook(): BookData = BookData(
    title, authors, isbn = isbn13?.let { Isbn.parse(it) }, coverUrl = coverUrl,
    openLibraryId = openLibraryId, googleBooksId = googleBooksId, source = LookupSource.MANUAL,
)
