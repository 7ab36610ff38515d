package nl.zalvoto.spinebound.shared

/** Export the whole library to CSV. Pure shared logic that returns the CSV as a string. */

// A leading byte-order mark marks the text as UTF-8 for spreadsheet apps. Prepended by
// [libraryCsv] alone, not by [csvField].
private const val BOM = "\uFEFF"

/** RFC-4180 quote a field: wrap it in `"` when it holds a comma, quote, or newline, doubling the
 *  quotes inside; any other field passes through bare. */
internal fun csvField(value: String): String =
    if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
        "\"" + value.replace("\"", "\"\"") + "\""
    } else {
        // A field with no comma, quote, CR or LF stays unquoted. For example, `a,b` becomes
        // `"a,b"`.
        value
    }

/** The whole library as a CSV string: a header row, then one row per book (title, authors
 *  `; `-joined, ISBN-13, the primary series and position, owners `; `-joined, copy status),
 *  followed by a status/rating column pair per member. A book with no reading event for a
 *  member leaves that member's two cells empty. Every row, the last included, ends in CRLF. */
fun libraryCsv(books: List<BrowseItem>, members: List<Member>): String {
    val header = listOf("Title", "Authors", "ISBN-13", "Series", "Series position", "Owners", "Copy status") +
        members.flatMap { listOf("${it.name} status", "${it.name} rating") }
    val rows = books.map { book ->
        val place = book.item.primarySeries
        val base = listOf(
            book.item.work.title,
            book.item.work.authors.joinToString("; "),
            book.item.work.isbn13.orEmpty(),
            place?.series?.name.orEmpty(),
            place?.entry?.position?.let { pos ->
                // A whole position reads as "1", not "1.0".
                if (pos % 1.0 == 0.0) pos.toInt().toString() else pos.toString()
            }.orEmpty(),
            book.item.owners.joinToString("; ") { it.name },
            book.item.copy.status.name.lowercase(),
        )
        val perMember = members.flatMap { member ->
            val re = book.reading[member.id]
            listOf(
                re?.status?.name?.lowercase().orEmpty(),
                re?.ratingQuarters?.let { Rating.format(it) }.orEmpty(),
            )
        }
        // The book's own columns come first, then each member's pair in the same member order as
        // the header, so every pair lands under its member's columns.
        base + perMember
    }
    // The header goes through the same join as the rows, so it also ends in CRLF. The BOM comes
    // once, before the header, and never inside a field.
    return BOM + (listOf(header) + rows).joinToString("\r\n", postfix = "\r\n") {
        it.joinToString(",", transform = ::csvField)
    }
}
