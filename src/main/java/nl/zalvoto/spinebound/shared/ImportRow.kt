package nl.zalvoto.spinebound.shared

/** One CSV row in an import run, with what the run learned about it. */
data class ImportRow(
    val importKey: String,
    val runId: String,
    /** Original CSV order. */
    val position: Int,
    val raw: BookshelfRow,
    val status: ImportRowStatus = ImportRowStatus.PENDING,
    val confidence: MatchConfidence? = null,
    val match: ImportMatch? = null,
    /** Number of lookup attempts so far. */
    val attempts: Int = 0,
    /** The owners chosen for this row, if any. */
    val ownerIds: List<String>? = null,
    /** The library copy created from this row, if any. */
    val copyId: String? = null,
)
