package nl.zalvoto.spinebound.shared

/** Where a run is in its life cycle. */
enum class ImportRunStatus {
    /**
     * New runs start here, since ImportRun.status defaults to STAGED.
     */
    STAGED,
    RUNNING,
    PAUSED,
    DONE,
}
