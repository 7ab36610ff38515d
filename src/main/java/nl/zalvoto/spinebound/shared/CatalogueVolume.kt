package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * One volume of a series. [position] is decimal (e.g. `3.5`); [isbn13] can be null.
 */
@Serializable
data class CatalogueVolume(
    val position: Double,
    val title: String,
    val authors: List<String>,
    val isbn13: String?,
)
