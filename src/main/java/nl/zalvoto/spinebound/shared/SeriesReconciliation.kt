/*
 * Groups series hints with match issues and text notes.
 */
package nl.zalvoto.spinebound.shared

data class SeriesReconciliation(
    val series: List<SeriesHint>,
    val issues: List<MatchIssue>,
    val notes: List<String>,
)
