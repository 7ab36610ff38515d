/*
 * Resolves series hints to stored series, reusing a match or creating a new series, while keeping
 * author match keys per series across calls. A match on Hardcover id wins; otherwise the
 * normalised name must match, with author overlap when both sides have authors. Each call first
 * resolves parent hints recursively and gets their ids. On a match, the hint only fills empty
 * fields. The `changed` list returns the latest version of every series created or altered, in
 * first-change order.
 */
package nl.zalvoto.spinebound.shared

class SeriesNormaliser(
    series: List<Series>,
    authorsBySeries: Map<String, Collection<String>>,
) {
    private val all = series.associateBy { it.id }.toMutableMap()
    private val authors = authorsBySeries
        .mapValues { it.value.map(::authorMatchKey).filter(String::isNotEmpty).toMutableSet() }
        .toMutableMap()
    private val changedIds = linkedSetOf<String>()

    val changed: List<Series>
        get() = changedIds.map { all.getValue(it) }

    fun resolve(hint: SeriesHint, bookAuthors: Collection<String>): Series {
        // The parent is resolved first so that its id can be stored, and it shares this book's
        // authors.
        val parentId = hint.parent?.let { resolve(it, bookAuthors).id }
        val key = seriesKey(hint.name)
        val hintAuthors = bookAuthors
            .map(::authorMatchKey)
            .filter(String::isNotEmpty)
            .toSet()

        // Match on Hardcover id first, then on the normalised name when the known authors overlap.
        val existing = hint.hardcoverId?.let { id -> all.values.firstOrNull { it.hardcoverSeriesId == id } }
            ?: all.values.firstOrNull { series ->
                series.normalizedKey == key && (
                    hint.hardcoverId == null ||
                        series.hardcoverSeriesId == null
                    ) && run {
                    val knownAuthors = authors[series.id].orEmpty()
                    // An empty author set on either side counts as a match, so a hint without
                    // authors can join any series with the same name.
                    knownAuthors.isEmpty() || hintAuthors.isEmpty() ||
                        knownAuthors.intersect(hintAuthors).isNotEmpty()
                }
            }
        // Existing values take priority, and the hint only fills null fields. A parent id that
        // equals the series' own id is dropped, so a series never becomes its own parent.
        val next = existing?.copy(
            hardcoverSeriesId = existing.hardcoverSeriesId ?: hint.hardcoverId,
            parentSeriesId = existing.parentSeriesId ?: parentId?.takeIf { it != existing.id },
            totalVolumes = existing.totalVolumes ?: hint.totalVolumes,
        ) ?: Series(
            name = hint.name.trim(),
            normalizedKey = key,
            hardcoverSeriesId = hint.hardcoverId,
            parentSeriesId = parentId,
            totalVolumes = hint.totalVolumes,
        )
        // Data-class equality means a match that gains nothing is not recorded in `changed`.
        if (next != existing) {
            all[next.id] = next
            changedIds += next.id
        }
        // Authors are added even when nothing changed, which widens later name matches for this
        // series.
        authors.getOrPut(next.id, ::mutableSetOf) += hintAuthors
        return next
    }
}
