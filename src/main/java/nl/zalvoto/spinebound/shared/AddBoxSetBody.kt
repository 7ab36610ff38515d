package nl.zalvoto.spinebound.shared

/**
 * Adds the volumes of a box set: each volume gets a work, joins the series and gets a copy. When
 * [keepBox] is set, the box itself is recorded and the physical copies are put into it. When
 * [boxCopyId] points at an existing copy, its owners and shelf are used and that copy is removed
 * afterwards. Returns the copy ids of the volumes, in order.
 */
internal class AddBoxSetBody(
    private val boxCopyId: String?,
    private val ownerIds: Set<String>,
    private val shelfId: String?,
    private val library: Library,
    private val volumes: List<BoxSetVolume>,
    private val keepBox: Boolean,
    private val boxData: BookData?,
    private val seriesName: String,
) {
    suspend fun execute(): List<String> {
        val dao = library.dao
        // A given boxCopyId must name an existing copy; otherwise this fails before anything is
        // written.
        val first = boxCopyId?.let { requireNotNull(dao.copy(it)) { "No copy $it" } }
        val owners = first?.let {
            // The box copy's owners take precedence; if it has none, the given ownerIds are used
            // instead.
            dao.ownersOf(listOf(it.id)).map(CopyOwner::memberId).toSet().takeIf { set -> set.isNotEmpty() }
        } ?: ownerIds
        require(owners.isNotEmpty()) { "A copy needs at least one owner" }
        val shelf = first?.shelfId ?: shelfId

        // The box copy's work leaves all its series before the volumes join theirs.
        first?.let { c -> dao.seriesOfWork(c.workId).forEach { dao.removeFromSeries(c.workId, it.seriesId) } }
        // Read once before the loop so no new volume work is created with the box's ISBN.
        val firstIsbn = first?.let { dao.work(it.workId)?.isbn13 }

        val ids = ArrayList<String>()
        volumes.forEach { v ->
            val work = v.workId?.takeIf { it != first?.workId }?.let { dao.work(it) } ?: run {
                // A volume without a work of its own gets one; the box's ISBN is not reused and
                // series are linked below instead.
                library.findOrCreateWork(
                    v.book.copy(
                        isbn = v.book.isbn?.takeIf { it.isbn13 != firstIsbn },
                        series = emptyList(),
                    )
                )
            }
            // Join the series of that name only when exactly one matches; otherwise link it anew.
            val existing = dao.allSeries().singleOrNull { it.name.equals(seriesName.trim(), ignoreCase = true) }
            if (existing != null) {
                dao.upsert(WorkSeries(work.id, existing.id, v.position.toDouble()))
            } else {
                library.linkSeries(work, listOf(SeriesHint(seriesName.trim(), v.position.toDouble())))
            }
            // A volume that needs no new copy reuses the work's active copy, if there is one.
            ids += (if (!v.newCopy) dao.activeCopyId(work.id) else null) ?: run {
                // A wish for the work is cleared only when a copy is actually inserted.
                dao.deleteWishForWork(work.id)
                library.insertCopy(work.id, owners, shelf)
            }
        }

        if (keepBox) {
            val firstWork = first?.let { requireNotNull(dao.work(it.workId)) }
            // Each field prefers the box copy's work, then boxData, and the title finally falls
            // back to the series name.
            val set = BoxSet(
                title = firstWork?.title ?: boxData?.title ?: seriesName.trim(),
                isbn = firstWork?.isbn13 ?: boxData?.isbn?.isbn13,
                coverUrl = firstWork?.coverUrl ?: boxData?.coverUrl,
                coverHash = firstWork?.coverHash ?: boxData?.coverHash,
            )
            dao.insert(set)
            // Physical copies of the reused works and the new copies go into the box, one per
            // new copy or per work.
            val inTheSet = volumes.indices.filter { !volumes[it].newCopy }
                .map { requireNotNull(dao.copy(ids[it])).workId }.toSet()
            // ids[i] belongs to volumes[i], because the loop adds exactly one id per volume, in
            // order.
            val aloneNow = volumes.indices.filter { volumes[it].newCopy }.map { ids[it] }.toSet()
            // distinctBy keeps every new copy, but only the first listed copy of each reused work.
            dao.copiesNow()
                .filter {
                    it.status != CopyStatus.REMOVED && !it.format.isDigital &&
                        (it.id in aloneNow || it.workId in inTheSet)
                }
                .distinctBy { if (it.id in aloneNow) it.id else it.workId }
                .forEach { dao.setBox(it.id, set.id) }
        }

        // The box copy itself goes, and its work too when nothing else keeps it.
        first?.let { c ->
            val impact = library.impact(c.id)
            // The impact is taken while the copy still exists.
            dao.deleteCopy(c.id)
            if (impact.workGoes) dao.deleteWork(c.workId)
            // Runs after the box work left its series and may have been deleted, so emptied series
            // are cleared.
            dao.deleteOrphanSeries()
        }
        return ids
    }

}
