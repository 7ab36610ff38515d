package nl.zalvoto.spinebound.shared

/**
 * The outcome of a commit: how many rows were [committed], [attached] or [blocked], and the [failed] ones.
 */
data class CommitSummary(
    val committed: Int,
    val attached: Int,
    val blocked: Int,
    val failed: List<String>,
)
