package nl.zalvoto.spinebound.shared

/**
 * Auto-suggest source for the add/edit dialogs: the library names that the typed text is a
 * fragment of. Both sides are compared in their [words] form; names that start with the typed
 * text rank first, then the most-used ones, then alphabetically. A name equal to the typed text
 * is not suggested.
 *
 * [key] re-groups spelling variants so each name shows up once, in its most-used spelling, with
 * the counts of all its variants added up.
 */
fun suggestNames(
    query: String,
    candidates: List<Pair<String, Int>>,
    key: (String) -> String,
    limit: Int = 5,
): List<String> {
    val typed = words(query)
    // An empty typed form is contained in every name, so without this check every name would be
    // suggested.
    if (typed.isEmpty()) return emptyList()
    // Filtering comes before grouping, so only variants that match the typed text add to a group's
    // count or can become its shown spelling.
    return candidates
        .filter { (name, _) ->
            val normalized = words(name)
            typed in normalized && normalized != typed
        }
        .groupBy { key(it.first) }
        .map { (_, group) -> group.maxBy { it.second }.first to group.sumOf { it.second } }
        .sortedWith(
            compareBy<Pair<String, Int>> { !words(it.first).startsWith(typed) }
                .thenByDescending { it.second }
                .thenBy { it.first.lowercase() },
        )
        .take(limit)
        .map { it.first }
}

/**
 * Each series is weighted by its work count, looked up by id, and a series with no entry counts as
 * 0.
 */
fun suggestSeriesNames(
    query: String,
    series: List<Series>,
    worksPerSeries: Map<String, Int>,
    limit: Int = 5,
) = suggestNames(
    query,
    series.map { it.name to (worksPerSeries[it.id] ?: 0) },
    ::seriesKey,
    limit,
)

/**
 * Every author already in the library. Each name counts once per author list it appears in;
 * names are re-grouped on [authorMatchKey], keeping the most-used spelling.
 */
fun suggestAuthorNames(
    query: String,
    authorLists: List<List<String>>,
    limit: Int = 5,
) = suggestNames(
    query,
    authorLists
        .flatMap { it.distinct() }
        .groupingBy { it }
        .eachCount()
        .toList(),
    ::authorMatchKey,
    limit,
)

/**
 * The portion of an author field being typed — everything after the last comma, trimmed. With
 * "Neil Gaiman, Chris" in the field, only "Chris" is searched. With no comma it is the whole field.
 */
fun lastAuthorFragment(field: String): String = field.substringAfterLast(',').trim()

/**
 * [field] with its last author replaced by [name]: everything before the final comma is kept
 * (trimmed, followed by ", "), then [name] and a trailing ", " to start the next co-author.
 *
 * With no comma yet this returns the chosen name followed by ", ".
 */
fun withAuthorChosen(
    field: String,
    name: String,
): String {
    // With no comma the empty default is returned, so nothing is kept. "Neil Gaiman, Chris" keeps
    // "Neil Gaiman" and gives "Neil Gaiman, <name>, ".
    val before = field.substringBeforeLast(',', "")
    val kept = if (before.isEmpty()) "" else "${before.trim()}, "
    return "$kept$name, "
}
