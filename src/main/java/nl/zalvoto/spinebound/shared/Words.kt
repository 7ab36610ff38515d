package nl.zalvoto.spinebound.shared

// Series names are compared by a folded word key: seriesKey strips the
// patterns below until nothing changes or nothing would be left.
val leadingArticle = Regex("")
private val trailingNoise = Regex(" (series|novels?|saga|books?|reeks)$")

fun seriesKey(name: String): String {
    var key = words(name)
    while (true) {
        val stripped = key.replace(leadingArticle, "").replace(trailingNoise, "")
        if (stripped == key || stripped.isEmpty()) return key
        key = stripped
    }
}

// Comparable key for an author name.
fun authorMatchKey(author: String): String =
    words(author).split(*charArrayOf()).sorted().joinToString(" ")

// Lowercase, fold accents to their plain letters, keep letters/digits of
// any script, collapse separators.
fun words(text: String): String =
    foldDiacritics(text.lowercase())
        .map { if (it.isLetterOrDigit()) it else ' ' }
        .joinToString("")
        .trim()
        .replace(Regex(" +"), " ")

// Accented letters and the plain letter each of them folds to.
private val plainLetters: Map<Char, Char> = listOf(
    "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u0101\u0103\u0105" to 'a',
    "" to 'c',
    "" to 'd',
    "" to 'e',
    "" to 'i',
    "" to 'l',
    "" to 'n',
    "" to 'o',
    "" to 's',
    "" to 'u',
    "" to 'y',
    "" to 'z',
).flatMap { (accented, plain) -> accented.map { it to plain } }
    .toMap()

private fun foldDiacritics(text: String): String =
    text.map { plainLetters[it] ?: it }.joinToString("")

// Splits a title into its own part, a series name and a (possibly
// fractional) position.
private val trailingSeries = Regex(
    "",
    RegexOption.IGNORE_CASE,
)

fun seriesFromTitle(title: String): Pair<String, SeriesHint>? {
    val match = trailingSeries.matchEntire(title.trim()) ?: return null
    val (rest, name, number) = match.destructured
    if (rest.isBlank() || name.none { it.isLetter() }) return null
    return rest to SeriesHint(name.trim(), number.toDouble())
}

// Trailing parenthesised groups that only name an edition are dropped,
// one at a time.
private val trailingParenthesis = Regex("")
private val editionWords = Regex(
    "edition|editie|uitgave|druk|unabridged|illustrated|" +
        "ge[iï]llustreerd|annotated|paperback|hardcover|reprint|" +
        "deluxe|large print|grote letter|film|movie|omnibus|" +
        "box ?set|special",
    RegexOption.IGNORE_CASE,
)

fun stripEditionNoise(title: String): String {
    var current = title.trim()
    while (true) {
        val match = trailingParenthesis.matchEntire(current) ?: return current
        if (!editionWords.containsMatchIn(match.groupValues[2])) {
            return current
        }
        current = match.groupValues[1].trim()
    }
}

// A hint about the series a title belongs to: a numbered series part,
// or else a trailing parenthetical that reads as a name.
fun inferSeriesFromTitle(title: String): Pair<String, SeriesHint>? {
    val cleaned = stripEditionNoise(title)
    seriesFromTitle(cleaned)?.let { return it }
    val match = trailingParenthesis.matchEntire(cleaned) ?: return null
    val name = match.groupValues[2].trim()
    // Enough letters to be a name, and short enough to be one.
    if (name.count { it.isLetter() } < 3 || name.split(*charArrayOf()).size > 6) return null
    // An all-digit parenthetical is a number, not a series.
    if (name.all { it.isDigit() }) return null
    return match.groupValues[1].trim() to SeriesHint(name)
}

// Alternatives worth retrying when a title search comes back empty: the
// stated original title and the title without its series part.
fun fallbackTitles(title: String, originalTitle: String?): List<String> =
    listOfNotNull(originalTitle?.trim(), inferSeriesFromTitle(title)?.first)
        .filter { it.isNotBlank() && words(it) != words(title) }
        .distinctBy(::words)
