package nl.zalvoto.spinebound.shared

/**
 * What a commit will write for one import row: the owners it is written for, the planned readings, the copy's status and purchase
 * details, notes and plain tags, plus what is still left open.
 */
data class CommitPlan(
    val owners: Set<String>,
    val readings: List<PlannedReading>,
    val copyStatus: CopyStatus,
    val purchasedFrom: String?,
    val purchasePriceCents: Long?,
    val purchaseCurrency: String?,
    val purchasedAt: Long?,
    val notes: String?,
    val plainTags: List<String>,
    // Decisions that are still missing for this plan.
    val missing: Set<MissingDecision>,
    // Tags that are in neither the planned readings nor a decision yet.
    val undecidedTags: List<String>,
)
