package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library(
    private val db: SpineboundDatabase,
    private val dao: LibraryDao,
    val series: Flow<List<Series>>,
    val wishes: Flow<List<Wish>>,
) {
    /** Volume positions in this series that are wished for. */
    fun wishedPositions(seriesId: String) = dao.wishedPositions(seriesId)

    /**
     * Records a wish — the desired item is a [Work], not a copy. Wanting a copy
     * of a book already wished in another format is the same wish, not two.
     */
    suspend fun wish(book: BookData, wantedBy: Set<String>, format: BookFormat? = null): WishResult {
        require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
        require(book.title.isNotBlank()) { "A book needs a title" }
        return writeTransaction {
            val work = findOrCreateWork(book)
            // An active copy is checked before any existing wish, so owning the work wins and
            // returns OnShelf even when a wish is already on record.
            activeCopyOf(work.id, format)?.let { return@writeTransaction WishResult.OnShelf(it) }
            // Wishes are looked up by work alone, so asking again in another format returns the
            // existing wish instead of adding a second one.
            dao.wishForWork(work.id)?.let { return@writeTransaction WishResult.AlreadyWished(it.id) }
            WishResult.Wished(insertWish(work.id, wantedBy, format = format))
        }
    }

    /**
     * Wants one volume of a series by position. If you already own that volume,
     * wishing for it again only makes sense as a re-read — fine, but owning the
     * position is not, by itself, an answer to "already have it?"
     */
    suspend fun wishVolume(seriesId: String, number: Int, wantedBy: Set<String>): WishResult {
        require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
        return writeTransaction {
            // Positions are stored as Double, so the Int volume number is converted before it is
            // compared.
            dao.wishForVolume(seriesId, number.toDouble())?.let {
                return@writeTransaction WishResult.AlreadyWished(it.id)
            }
            // Reuse a work already at this position that has no active copy; otherwise
            // create a placeholder work for the volume and place it in the series.
            val work = dao.worksAt(seriesId, number.toDouble()).firstOrNull { dao.activeCopyId(it.id) == null }
                ?: run {
                    val s = requireNotNull(dao.series(seriesId)) { "No series $seriesId" }
                    // Only the first author row for this series is used here, while seriesGaps
                    // merges all rows.
                    val authors = dao.seriesAuthors().firstOrNull { it.seriesId == seriesId }
                        ?.authors ?: emptyList()
                    // For example, series "Dune" and number 3 give the title "Dune #3".
                    Work(title = "${s.name} #$number", authorNames = authors)
                        .also { dao.insert(it); dao.upsert(WorkSeries(it.id, seriesId, number.toDouble())) }
                }
            WishResult.Wished(insertWish(work.id, wantedBy))
        }
    }

    /** Volume numbers mapped to their titles, for labelling. */
    fun volumeTitles(seriesId: String) = dao.volumeTitles(seriesId)

    /**
     * Incomplete series with their missing volume numbers and their authors.
     */
    suspend fun seriesGaps(): List<SeriesGap> {
        // A series with no owned positions has no entry here, so it gets no missing volumes and is
        // filtered out.
        val owned = dao.ownedPositions().groupBy({ it.seriesId }, { it.position })
        val authors = dao.seriesAuthors().groupBy({ it.seriesId }) { it.authors }
            .mapValues { (_, grouped) -> grouped.flatten().distinct() }
        return dao.allSeries().map { series ->
            SeriesGap(
                series = series,
                missing = owned[series.id]?.let { seriesProgress(it, series.totalVolumes).missing } ?: emptyList(),
                authors = authors[series.id] ?: emptyList(),
            )
        }.filter { it.missing.isNotEmpty() }
    }

}
