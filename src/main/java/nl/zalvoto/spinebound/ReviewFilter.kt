/*
 * Review list filter choices, each carrying its on-screen label.
 */
package nl.zalvoto.spinebound

enum class ReviewFilter(val label: String) {
    REVIEW("Needs review"),
    UNMATCHED("Unmatched"),
    DECIDED("Accepted / skipped"),
    ALL("All"),
}
