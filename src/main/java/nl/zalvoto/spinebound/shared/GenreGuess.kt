package nl.zalvoto.spinebound.shared

/**
 * The genre classifier's verdict on a work.
 *
 * @property genres    resolved genres for the work.
 * @property tags      resolved tags, each with its [LabelSource].
 * @property unmapped  proposed labels that didn't resolve.
 * @property confident whether the derived genre is confident enough to present
 *   without an "uncertain" flag.
 */
data class GenreGuess(
    val genres: List<WorkGenre>,
    val tags: Map<String, LabelSource>,
    val unmapped: List<String> = emptyList(),
    val confident: Boolean = false,
)
