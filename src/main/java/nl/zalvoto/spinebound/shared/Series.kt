package nl.zalvoto.spinebound.shared

/** A book series. */
data class Series(
    val id: String = newId(),
    val name: String,
    val normalizedKey: String,
    val hardcoverSeriesId: Long? = null,
    val parentSeriesId: String? = null,
    val totalVolumes: Int? = null,
)
