/*
 * Holds a series name, a nullable total, and Int keys mapped to a Work-Boolean pair.
 */
package nl.zalvoto.spinebound.shared

data class BoxSetSeries(
    val name: String,
    val total: Int?,
    val works: Map<Int, Pair<Work, Boolean>>,
)
