package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

public class Library(private val db: SpineboundDatabase) {

  private val dao = db.libraryDao()

  public val series: Flow<List<Series>> = dao.activeSeries()

  /**
   * Fills in the given volumes of a series at their positions; does nothing for an unknown series.
   *
   * A position is only touched when every work already there carries the placeholder title
   * `"${series.name} #${position}"`. The first work at that position is updated in place; with
   * none there, a new work is inserted and linked to the series at that position. A volume whose
   * ISBN is already stored on a work is saved without an ISBN.
   */
  public suspend fun saveGapVolumes(seriesId: String, volumes: List<HardcoverVolume>) {
    writeTransaction {
      val stored = dao.series(seriesId) ?: return@writeTransaction
      for (volume in volumes) {
        val atPosition = dao.worksAt(seriesId, volume.position)
        // Any work here with a non-placeholder title skips the position. An empty position passes,
        // since any() is false on an empty list.
        if (atPosition.any { it.title != "${stored.name} #${volume.position}" }) continue
        // This checks every stored work, so a volume whose ISBN is already stored is saved without
        // one.
        val isbn = volume.isbn?.takeUnless { dao.workByIsbn13(it.isbn13) != null }
        val existing = atPosition.firstOrNull()
        val gapWork = existing
          ?: Work(
            title = volume.title,
            authors = volume.authors,
          )
        val updated =
          gapWork.copy(
            title = volume.title,
            authors = volume.authors,
            isbn10 = isbn?.isbn10,
            isbn13 = isbn?.isbn13,
            coverUrl = volume.coverUrl,
          )
        if (existing != null) {
          dao.update(updated)
        } else {
          dao.insert(updated)
          // Only a newly inserted work needs linking. Works found by worksAt are already linked at
          // this position.
          dao.upsert(WorkSeries(workId = updated.id, seriesId = seriesId, position = volume.position))
        }
      }
    }
  }

  /** Everything known about a work, as one observable document. */
  public fun workView(workId: String): Flow<WorkView?> = dao.workView(workId)

  /**
   * Wishes a work for the `wantedBy` readers.
   *
   * The work must already be in the library; otherwise an [IllegalArgumentException] names the id.
   * Returns [WishResult.OnShelf] when an active copy is present (of [format], when given), and
   * [WishResult.AlreadyWished] when the work is already wished.
   *
   * @param wantedBy at least one reader
   */
  public suspend fun wishWork(workId: String, wantedBy: Set<String>, format: BookFormat? = null): WishResult {
    // An empty set fails here, before a write transaction is opened.
    require(wantedBy.isNotEmpty()) { "A wish needs at least one reader" }
    return writeTransaction {
      dao.work(workId) ?: throw IllegalArgumentException("No work $workId")
      // The shelf is checked before the existing wish, so an active copy wins even when a wish
      // exists.
      activeCopyOf(workId, format)?.let { return@writeTransaction WishResult.OnShelf(it) }
      dao.wishForWork(workId)?.let { return@writeTransaction WishResult.AlreadyWished(it.id) }
      WishResult.Wished(insertWish(workId, wantedBy, format = format))
    }
  }

  /**
   * Resolves an edition to its active copy on the shelf or else to its known work, without
   * writing anything; null when the work is unknown.
   */
  public suspend fun findOnline(book: BookData): OnlineOpen? {
    val work = knownWork(book) ?: return null
    return dao.activeCopyId(work.id)?.let(OnlineOpen::OnShelf) ?: OnlineOpen.Work(work.id)
  }
}
