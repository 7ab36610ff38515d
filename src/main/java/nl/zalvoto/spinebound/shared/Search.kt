package nl.zalvoto.spinebound.shared

private val isbnLike = Regex("")

/**
 * Search terms for [input]. A query matching [isbnLike] with at least five digits becomes a single
 * term of its digits and x/X characters, lowercased; otherwise the non-empty words of [input].
 */
fun searchTerms(input: String): List<String> {
    val alnum = buildString { for (c in input) if (c.isDigit() || c == 'x' || c == 'X') append(c) }
    if (input.trim().matches(isbnLike) && alnum.count { it.isDigit() } >= 5) return listOf(alnum.lowercase())
    return words(input).split(*charArrayOf()).filter { it.isNotEmpty() }
}

/** Match expression of prefix terms for [input], or null when no usable terms exist. */
fun ftsMatch(input: String): String? =
    searchTerms(input).takeIf { terms -> terms.isNotEmpty() }?.joinToString(" ") { term -> "\"$term*\"" }

/** Whether every one of [terms] is a prefix of some word of [text]; false when [terms] is empty. */
fun matchesTerms(
    text: String,
    terms: List<String>,
): Boolean {
    val textWords = words(text).split(*charArrayOf())
    return terms.isNotEmpty() && terms.all { term -> textWords.any { w -> w.startsWith(term) } }
}
