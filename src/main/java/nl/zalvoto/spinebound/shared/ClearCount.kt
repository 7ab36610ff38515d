package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** Per-category tally of what a library clear removed vs. kept. */
@Serializable
data class ClearCount(
    val category: String,
    val removed: Int,
    val kept: Int,
)
