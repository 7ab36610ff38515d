package nl.zalvoto.spinebound.shared

/**
 * A candidate merge of a [series] known under several [names], each mapped to a count.
 * Carries the resolved [hardcoverId], the current [parent] and the number of [books].
 */
data class SeriesMerge(
    val series: String,
    val hardcoverId: Long?,
    val parent: String?,
    val books: Int,
    val names: Map<String, Int>,
)
