package nl.zalvoto.spinebound.shared

/** Merge record: [loserId] was folded into [winnerId]. */
data class WorkMerge(val loserId: String, val winnerId: String)
