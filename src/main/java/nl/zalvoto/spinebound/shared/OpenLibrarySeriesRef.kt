package nl.zalvoto.spinebound.shared

/** A series a work belongs to, plus which volume the work is within it. */
data class OpenLibrarySeriesRef(
    val key: String,
    val position: Double?,
)
