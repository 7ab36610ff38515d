package nl.zalvoto.spinebound.shared

/** A weighted label on a work, tagged with its [source]. */
data class WorkLabel(val workId: String, val source: LabelSource, val label: String, val weight: Int)
