package nl.zalvoto.spinebound.shared

/** Where [Importer.run] left a run. */
sealed interface ImportProgress {
    /** Every pending row is matched. */
    data object Done : ImportProgress

    /** Stopped before the rows ran out, for [reason]; running again resumes. */
    data class Paused(val reason: String) : ImportProgress
}
