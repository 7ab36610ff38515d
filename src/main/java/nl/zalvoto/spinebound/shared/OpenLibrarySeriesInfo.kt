package nl.zalvoto.spinebound.shared

/** An Open Library series with its members. */
data class OpenLibrarySeriesInfo(
    val key: String,
    val name: String,
    val members: List<OpenLibrarySeriesMember>,
)
