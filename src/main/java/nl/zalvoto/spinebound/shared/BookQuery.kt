package nl.zalvoto.spinebound.shared

/**
 * What the user asks the shelf about: a sort order, a [filter], and an optional [readerId]
 * to drill into — null shows the whole shelf, a profile id scopes to that reader.
 */
data class BookQuery(
    val sort: BookSort = BookSort.RECENT,
    val filter: BookFilter = BookFilter(),
    val readerId: String? = null,
)
