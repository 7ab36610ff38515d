/*
 * Ties one genre to a work by its id, with the label's source, a rank and an optional raw label.
 */
package nl.zalvoto.spinebound.shared

data class WorkGenre(
    val workId: String,
    val genre: Genre,
    val source: LabelSource,
    val rank: Int,
    val rawLabel: String? = null,
)
