/*
 * Holds one work in an Open Library series, with its authors and an optional position.
 */
package nl.zalvoto.spinebound.shared

data class OpenLibrarySeriesMember(
    val workKey: String,
    val title: String,
    val authors: List<String>,
    val position: Double?,
)
