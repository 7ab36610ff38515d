package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
/**
 * The result of attempting to match one raw import row to a book.
 *
 * @property confidence Confidence in [chosen].
 * @property chosen The single book that was picked, or `null` if none was.
 * @property candidates The full set of candidate books for this row.
 * @property issues Concerns that flag the row for review even if a single
 *   book was picked.
 * @property reason Human-readable summary of the decision.
 */
data class ImportMatch(
    val confidence: MatchConfidence,
    val chosen: BookData?,
    val candidates: List<BookData>,
    val issues: List<MatchIssue>,
    val reason: String,
) {
    /**
     * How this match is classified: matched, unmatched or needing review.
     */
    val status: ImportRowStatus
        get() = when {
            // A HIGH match that carries any issue falls through to NEEDS_REVIEW, so issues always
            // override confidence.
            confidence == MatchConfidence.HIGH && issues.isEmpty() -> ImportRowStatus.MATCHED
            // UNMATCHED only when there is no pick and no candidates. A lower-confidence pick or
            // any leftover candidate still goes to review.
            chosen == null && candidates.isEmpty() -> ImportRowStatus.UNMATCHED
            else -> ImportRowStatus.NEEDS_REVIEW
        }
}
