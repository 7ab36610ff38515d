package nl.zalvoto.spinebound.shared

/**
 * A member resolved by merging: [id] is the absorbed member, [winner] the survivor.
 */
data class SyncAlias(val id: String, val winner: String)
