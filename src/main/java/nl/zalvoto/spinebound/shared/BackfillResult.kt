package nl.zalvoto.spinebound.shared

/**
 * Outcome of a backfill run. [complete] is false when the run stopped before
 * everything was done.
 */
data class BackfillResult(
    val done: Int,
    val unmapped: Map<String, Int>,
    val complete: Boolean = true,
)
