/*
 * Holds the counts gathered over one CSV import and renders them as a plain-text summary. The
 * merges property keeps only series whose names still differ after a trailing " (...)" part is
 * dropped, and render details just those. Statuses and confidences appear in enum declaration
 * order, and values without a count are skipped. Review reasons and tags are sorted by count,
 * highest first.
 */
package nl.zalvoto.spinebound.shared

import java.util.Locale

/**
 * The summary over a whole CSV.
 */
data class ImportReport(
    val total: Int,
    val byStatus: Map<ImportRowStatus, Int>,
    val byConfidence: Map<MatchConfidence, Int>,
    val byIssue: Map<MatchIssue, Int>,
    val series: List<SeriesMerge>,
    val tags: Map<String, Int>,
    val unmappedTags: Set<String>,
    /** Rows carrying no owner tag at all. */
    val withoutOwnerTag: Int,
    val withReadFlag: Int,
    val withRating: Int,
    val removed: Int,
    val withPurchase: Int,
    val withNotes: Int,
    val withLoan: Int,
) {
    /** Series reached through more than one name, ignoring a trailing " (...)" part. */
    val merges: List<SeriesMerge> get() = series.filter { it.names.keys.map { name -> name.substringBeforeLast(" (") }.distinct().size > 1 }

    fun render(): String = buildString {
        appendLine("Rows: $total")
        for (status in ImportRowStatus.entries) byStatus[status]?.let { appendLine("  ${status.name.lowercase()}: $it") }
        // If byConfidence is empty, the line is still written, with nothing after "Confidence: ".
        appendLine("Confidence: " + MatchConfidence.entries.mapNotNull { c -> byConfidence[c]?.let { "${c.name.lowercase()} $it" } }.joinToString(", "))
        if (byIssue.isNotEmpty()) appendLine("Review reasons: " + byIssue.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key.label} ${it.value}" })
        // merges is a getter, so the filter runs again here and again for the loop below.
        appendLine("Series: ${series.size} canonical, ${merges.size} merged from several names")
        for (merge in merges) {
            // For names {"Dune": 3, "Dune Saga": 1} the tail reads "← Dune ×3, Dune Saga ×1". The
            // Hardcover and parent parts disappear when they are null.
            appendLine("  ${merge.series}${merge.hardcoverId?.let { " (Hardcover $it)" }.orEmpty()}${merge.parent?.let { " in $it" }.orEmpty()}, ${merge.books} books \u2190 ${merge.names.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key} ×${it.value}" }}")
        }
        // The wizard note is added only when unmappedTags is non-empty.
        appendLine("Tags: " + tags.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key} ${it.value}" } +
            if (unmappedTags.isEmpty()) "" else " (wizard asks about: ${unmappedTags.joinToString()})")
        appendLine("Wizard: $withoutOwnerTag rows without an owner tag, $withReadFlag read flags, $withRating ratings")
        appendLine("Kept from the CSV: $removed removed, $withPurchase with purchase data, $withNotes with notes, $withLoan with loan fields")
    }
}
