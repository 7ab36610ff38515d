package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * One volume of a series as the household server knows it: its whole [position], [title],
 * [authors], and a cover and ISBN-13 when known.
 */
@Serializable
data class SeriesVolume(
    val position: Int,
    val title: String,
    val authors: List<String>,
    val coverUrl: String? = null,
    val isbn13: String? = null,
)
