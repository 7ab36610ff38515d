package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * The series of one book from any source, kept as one record rather than one field per source.
 */
@Serializable
data class SeriesFacts(
    val isbn13: String? = null,
    val hardcoverBookId: Long? = null,
    val series: List<SeriesHint>,
)
