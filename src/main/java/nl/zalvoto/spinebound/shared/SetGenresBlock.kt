package nl.zalvoto.spinebound.shared

/**
 * Replaces the genres of each work with [genres], in the given order. Labels the work already had keep
 * their source and only get a new position; new ones are marked USER. Each work is then flagged as
 * having its genres set by the user.
 */
class SetGenresBlock(
    private val workIds: Set<String>,
    private val library: Library,
    private val genres: List<Genre>,
) {
    suspend fun update() {
        for (workId in workIds) {
            // Read before deleting, otherwise the existing labels and their sources would be gone.
            val current = library.dao.genresOf(workId).associateBy { it.genre }
            library.dao.deleteGenres(workId)
            // Duplicates keep their first position, so positions run 0, 1, 2 without gaps.
            library.dao.insertGenres(
                genres.distinct().mapIndexed { index, genre ->
                    current[genre]?.copy(rank = index)
                        ?: WorkGenre(
                            workId = workId,
                            genre = genre,
                            source = LabelSource.USER,
                            rank = index,
                        )
                },
            )
            // An empty list clears every genre but still flags the work as set by the user.
            library.dao.setGenresByUser(workId, true)
        }
    }
}
