/*
 * Immutable volume entry carrying its position, title, authors, and an optional cover URL and
 * ISBN.
 */
package nl.zalvoto.spinebound.shared

data class HardcoverVolume(
    val position: Int,
    val title: String,
    val authors: List<String>,
    val coverUrl: String?,
    val isbn: Isbn?,
)
