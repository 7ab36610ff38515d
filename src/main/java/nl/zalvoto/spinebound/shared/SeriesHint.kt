package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * A series hint: a name, an optional position, optionally a Hardcover series id and volume
 * count, and optionally a parent series.
 */
@Serializable
data class SeriesHint(
    val name: String,
    val position: Double? = null,
    val hardcoverId: Long? = null,
    val totalVolumes: Int? = null,
    /** The parent series when this hint names a sub-series. */
    val parent: SeriesHint? = null,
)
