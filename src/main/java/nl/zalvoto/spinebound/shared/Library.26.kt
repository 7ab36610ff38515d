package nl.zalvoto.spinebound.shared

import kotlinx.coroutines.flow.Flow

class Library(
    private val dao: LibraryDao,
    val series: Flow<List<Series>>,
    val tags: Flow<List<Tag>>,
    val collections: Flow<List<BookCollection>>,
) {
    suspend fun moveCopy(copyId: String, toWorkId: String) {
        writeTransaction {
            val copy = requireNotNull(dao.copy(copyId)) { "No copy $copyId" }
            val work = requireNotNull(dao.work(copy.workId))
            requireNotNull(dao.work(toWorkId)) { "No book $toWorkId" }
            // Both works must still exist, but moving a copy to its current work writes nothing.
            if (copy.workId != toWorkId) {
                // Edition details the copy doesn't have itself are taken over from its old work.
                dao.update(
                    copy.copy(
                        workId = toWorkId,
                        isbn13 = copy.isbn13 ?: work.isbn13,
                        isbn10 = copy.isbn10 ?: work.isbn10,
                        publisher = copy.publisher ?: work.publisher,
                        coverUrl = copy.coverUrl ?: work.coverUrl,
                        coverHash = copy.coverHash ?: work.coverHash,
                    )
                )
            }
        }
    }

    suspend fun mergeSeries(from: String, into: String) {
        // This is checked before the transaction, because merging a series into itself would
        // delete it.
        require(from != into) { "Can't merge a series into itself" }
        writeTransaction {
            val source = requireNotNull(dao.series(from)) { "No series $from" }
            val target = requireNotNull(dao.series(into)) { "No series $into" }
            // Entries and child series are moved to the target before the source row is deleted.
            dao.copySeriesEntries(from, into)
            dao.reparentSeries(from, into)
            dao.deleteSeries(from)
            // The merged series must not end up as its own parent or below the removed one.
            val parent = target.parentSeriesId.takeUnless { it == from } ?: source.parentSeriesId
            dao.upsert(
                listOf(
                    target.copy(
                        hardcoverSeriesId = target.hardcoverSeriesId ?: source.hardcoverSeriesId,
                        parentSeriesId = parent?.takeUnless { it == into },
                        totalVolumes = target.totalVolumes ?: source.totalVolumes,
                    )
                )
            )
        }
    }

    suspend fun renameSeries(seriesId: String, name: String) {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "A series needs a name" }
        writeTransaction {
            val series = requireNotNull(dao.series(seriesId)) { "No series $seriesId" }
            val key = seriesKey(trimmed)
            // Names count as equal by normalized key, and the series itself is excluded, so
            // changing only its own name's spelling is allowed.
            require(dao.allSeries().none { it.id != seriesId && it.normalizedKey == key }) {
                "Another series is called $trimmed"
            }
            if (series.name != trimmed) {
                dao.upsert(listOf(series.copy(name = trimmed, normalizedKey = key)))
            }
        }
    }

    suspend fun setSeriesPositions(seriesId: String, positions: Map<String, Double>) {
        // All positions are written in one transaction, and an empty map writes nothing.
        writeTransaction {
            positions.forEach { (workId, position) ->
                dao.setSeriesPosition(seriesId, workId, position)
            }
        }
    }

    fun workTags(workId: String): Flow<List<WorkTag>> = dao.workTags(workId)

    fun collectionIdsOf(workId: String): Flow<List<String>> = dao.collectionIdsOf(workId)

    suspend fun genresOf(workId: String): List<WorkGenre> = dao.genresOf(workId)

    suspend fun work(workId: String): Work? = dao.work(workId)

    suspend fun worksWithoutLabels(): List<Work> = dao.worksWithoutLabels()

    suspend fun worksWithoutDescription(): List<Work> = dao.worksWithoutDescription()

    suspend fun saveDescription(workId: String, description: String?) {
        writeTransaction { dao.setDescription(workId, plainDescription(description), nowMillis()) }
    }

}
