/*
 * Bundles a list of series changes with unmatched strings.
 */
package nl.zalvoto.spinebound.shared

data class SeriesPreview(
    val changes: List<SeriesChange>,
    val unmatched: List<String>,
)
