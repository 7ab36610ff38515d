/*
 * Applies the positions one work at a time, finding each work's row for this series and upserting
 * a copy with the new position.
 */
package nl.zalvoto.spinebound.shared

/** Renumbers books within a series. Touches only positions that actually change. */
class SetSeriesPositionsBlock(
    private val positions: Map<String, Double>,
    private val library: Library,
    private val seriesId: String,
) {
    suspend fun update() {
        for ((workId, position) in positions) {
            // A work not in this series throws mid-loop, so works handled before it keep their new
            // positions.
            val current = library.dao.seriesOfWork(workId)
                .firstOrNull { it.seriesId == seriesId }
                ?: throw IllegalArgumentException("Book $workId is not in this series")

            if (current.position != position) library.dao.upsert(current.copy(position = position))
        }
    }
}
