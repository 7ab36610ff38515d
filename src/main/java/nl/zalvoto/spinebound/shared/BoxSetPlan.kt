/*
 * Serializable plan pairing a series name with a list of BoxSetVolume entries.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class BoxSetPlan(
    val seriesName: String,
    val volumes: List<BoxSetVolume>,
)
