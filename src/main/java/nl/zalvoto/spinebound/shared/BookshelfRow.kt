package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable
import kotlin.math.roundToLong

/**
 * One data row of a Bookshelf CSV export. Columns are read by header name, not index.
 */
@Serializable
data class BookshelfRow(val fields: Map<String, String>) {

    /**
     * Whitespace-only cells become null like missing ones, so every accessor and the ?: fallbacks
     * in importKey treat a blank cell as absent.
     */
    operator fun get(column: String): String? = fields[column]?.trim()?.ifEmpty { null }

    /** Match key: the row's Import Key, else the Book Id, else title+author+isbn+purchase date;
     *  the "bookshelf:" prefix keeps this CSV's keys apart from other importers'. */
    val importKey: String
        get() = get("Import Key")
            ?: get("Book Id")?.let { "bookshelf:$it" }
            ?: "bookshelf:${listOf(
                words(title),
                authors.firstOrNull()?.let(::authorMatchKey).orEmpty(),
                isbn.orEmpty(),
                get("Purchase Date").orEmpty(),
            ).joinToString("|")}"

    val isbn: String? get() = get("ISBN")
    val title: String get() = get("Title").orEmpty()

    /** Series-suffix-stripped title; the full title when there's no series parse. */
    val cleanTitle: String get() = seriesFromTitle(title)?.first ?: title

    val authors: List<String> get() = list("Authors")
    val tags: List<String>    get() = list("Tags")

    /**
     * Only the exact value "1" counts as read. "true", "yes" or "0" all give false.
     */
    val read: Boolean get() = get("Read") == "1"

    /** "My Rating" converted to quarter steps and clamped to [Rating.range]; null when unrated. */
    val ratingQuarters: Int?
        get() = get("My Rating")?.toDoubleOrNull()?.takeIf { it > 0 }
            ?.times(4)?.roundToLong()?.toInt()?.coerceIn(Rating.range)

    val startedAt: Long? get() = get("Started Reading On")?.let(::isoDateMillis)
    val endedAt: Long?   get() = get("Ended Reading On")?.let(::isoDateMillis)

    /** Rows on the "Verwijderd" (deleted) shelf. */
    val removed: Boolean get() = get("Bookshelf").equals("Verwijderd", ignoreCase = true)

    /** Short note, review and advanced note, joined by blank lines; null when all are empty. */
    val notes: String?
        get() = listOfNotNull(get("Short note"), get("Review"), get("Advanced note"))
            .joinToString(NOTE_BREAK).takeIf { it.isNotEmpty() }

    val purchasedFrom: String? get() = get("Purchase From")
    /**
     * Accepts a comma decimal: "12,50" gives 1250. Rounding absorbs float error, e.g. 19.99 * 100
     * = 1998.999… gives 1999. A value with a thousands separator like "1.234,50" fails to parse
     * and gives null.
     */
    val purchasePriceCents: Long?
        get() = get("Purchase Price")?.replace(',', '.')?.toDoubleOrNull()?.times(100)?.roundToLong()
    val purchasedAt: Long? get() = get("Purchase Date")?.let(::isoDateMillis)

    /** The loan columns describe a single loan; the row has one when any of them is filled.
     *  Direction comes from "Loan Type" (borrowed → BORROWED, otherwise LENT_OUT). */
    val hasLoan: Boolean get() = LOAN_COLUMNS.any { get(it) != null }

    val loanDirection: LoanDirection
        get() {
            // Lowercased, so the substring checks below ignore case. A missing Loan Type gives ""
            // and falls through to LENT_OUT.
            val method = get("Loan Type")?.lowercase().orEmpty()
            return if ("borrow" in method || "geleend van" in method) LoanDirection.BORROWED
                   else LoanDirection.LENT_OUT
        }

    val loanPerson: String? get() = get("Loan Name")
    val loanStart:  Long?   get() = get("Loan Start Date")?.let(::isoDateMillis)
    val loanDue:    Long?   get() = get("Loan Due Date")?.let(::isoDateMillis)

    /** Series candidates in precedence order: the dedicated Series/Volume columns, then a
     *  series marker parsed from title plus subtitle, then one parsed from the title alone. */
    val seriesHints: List<Pair<String, SeriesHint>>
        get() = listOfNotNull(
            get("Series")?.let {
                "CSV" to SeriesHint(it, get("Volume")?.replace(',', '.')?.toDoubleOrNull())
            },
            get("Subtitle")?.let { seriesFromTitle("$title $it")?.let { (_, h) -> "subtitle" to h } },
            seriesFromTitle(title)?.let { (_, h) -> "title" to h },
        )

    /** Comma-separated multi-valued column ("a, b, c"). */
    private fun list(column: String): List<String> =
        get(column)?.split(',').orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    companion object {
        /**
         * hasLoan checks these columns. A new loan column must be listed here, or a row with only
         * that column is not seen as having a loan.
         */
        val LOAN_COLUMNS = listOf("Loan Type", "Loan Name", "Loan Start Date", "Loan Due Date")
    }
}

/**
 * Read a Bookshelf CSV export: a header row naming the columns, then one [BookshelfRow] per row
 * that has any text. Anything without a Title column throws IllegalArgumentException.
 */
fun parseBookshelf(csv: String): List<BookshelfRow> {
    val rows = parseCsv(csv)
    val header = rows.firstOrNull()?.map { it.trim() }.orEmpty()
    require("Title" in header) { "Not a Bookshelf export: no Title column" }
    return rows.drop(1).filter { cells -> cells.any { it.isNotBlank() } }
        .map { cells -> BookshelfRow(header.zip(cells).toMap()) }
}
