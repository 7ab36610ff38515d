package nl.zalvoto.spinebound.shared

private val boxWords = Regex("\\b(box(ed)?[ -]?set|boxset|slip ?cased?)\\b", RegexOption.IGNORE_CASE)
private val volumesInPagination = Regex("", RegexOption.IGNORE_CASE)
private val numberWords = listOf("two", "three", "four", "five", "", "seven", "eight", "nine", "", "eleven", "twelve")
    .withIndex().associate { (i, w) -> w to i + 2 }
private val number = "(${numberWords.keys.joinToString("|")})"

/** Count phrases such as "three books" or "all four". */
private val countPhrase =
    Regex("""$number[ -](volumes?|books?|novels?|paperbacks?|hardbacks?|titles)\b|\ball $number""", RegexOption.IGNORE_CASE)

/** Group words that imply their own count when nothing counts the books. */
private val groupWords = mapOf("trilogy" to 3, "quartet" to 4, "tetralogy" to 4, "quintet" to 5)

/** "Books 2–4", "Books 2 to 4": the position span a box covers. */
private val bookRange = Regex("""\bbooks?\s+(\d{1,2})\s*(?:-|–|to|through|&)\s*(\d{1,2})\b""", RegexOption.IGNORE_CASE)

private fun rangeIn(text: String?): IntRange? {
    val m = text?.let { bookRange.find(it) } ?: return null
    val r = m.groupValues[1].toInt()..m.groupValues[2].toInt()
    return r.takeIf { it.last > it.first }
}

private fun countIn(text: String?): Int? {
    if (text == null) return null
    countPhrase.find(text)?.let { m ->
        val word = (m.groups[1] ?: m.groups[3])!!.value.lowercase()
        return (word.toIntOrNull() ?: numberWords[word])?.takeIf { it >= 2 }
    }
    return groupWords.entries.firstOrNull { (word, _) -> Regex(word, RegexOption.IGNORE_CASE).containsMatchIn(text) }?.value
}

private val boxNoise =
    Regex("""\b(box(ed)?[ -]?set|boxset|slip ?cased?|trilogy|quartet|the complete|complete|collection|deluxe|pocket|paperbacks?|hardbacks?|edition)\b""", RegexOption.IGNORE_CASE)

/**
 * What the text leaves of a box's name once the packaging and count noise
 * are stripped; the trimmed title if nothing is left.
 */
fun boxSetSeriesName(title: String): String =
    title.substringBefore(":").substringBefore("(")
        .replace(boxNoise, " ").replace(Regex(""), " ").trim(*charArrayOf())
        .ifEmpty { title.trim() }

/**
 * Finds a box set and what is in it.
 *
 * A volume count read from [pagination] marks a box set on its own; otherwise
 * the title, subtitle or [text] must name one. The count then comes from a
 * position range (*Books 2-4*, which also positions the box when it starts
 * past 1), from count words, or from the contents table.
 *
 * Null means *not a box set*; an info without titles is a count and no
 * contents, still worth reporting.
 */
fun detectBoxSet(
    title: String,
    subtitle: String? = null,
    pagination: String? = null,
    contents: List<String> = emptyList(),
    text: String? = null,
): BoxSetInfo? {
    val count = pagination?.let { volumesInPagination.find(it) }?.groupValues?.get(1)?.toInt()?.takeIf { it >= 2 }
    val header = listOfNotNull(title, subtitle).joinToString(" ")
    if (count == null && !boxWords.containsMatchIn(header) && text?.let { boxWords.containsMatchIn(it) } != true)
        return null
    val range = rangeIn(header) ?: rangeIn(text)
    val volumes = count
        ?: range?.count()
        ?: countIn(header) ?: countIn(text)
    val titles = contentsTitles(contents).takeIf { it.size in 2..12 && (volumes == null || it.size <= volumes) }.orEmpty()   // a TOC that outnumbers the count is not a TOC of this box
    // No count at all: the contents say how many volumes there are.
    return BoxSetInfo(volumes ?: titles.size.takeIf { it > 0 }, titles,
        range?.first?.takeIf { count == null && it > 1 })
}

/**
 * What a pasted or collected contents list reads as. A single entry may be
 * a whole table glued together, so it is split on " -- " and " - ".
 */
fun contentsTitles(entries: List<String>): List<String> {
    val parts = entries.singleOrNull()?.split(" -- ", " - ") ?: entries
    return parts.map { it.trim().replace(Regex("""^contents:?\s*""", RegexOption.IGNORE_CASE), "")
        .substringBefore(". ").trimEnd(*charArrayOf()).trim() }.filter { it.isNotEmpty() }
}
