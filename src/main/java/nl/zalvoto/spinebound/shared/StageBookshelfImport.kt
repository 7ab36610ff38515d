/*
 * Stages parsed bookshelf rows as a new import run, skipping rows whose key is already stored or
 * repeated. If nothing is new and no open run other than the latest exists, the latest bookshelf
 * run is reused; otherwise open runs are merged into the new one.
 */
package nl.zalvoto.spinebound.shared

internal suspend fun Importer.stageBookshelfRows(
    rows: List<BookshelfRow>,
    fileName: String,
): String {
    val existingKeys = dao.importKeys().toSet()
    // Indexes are taken before filtering, so each row keeps its original position in the file; for
    // a repeated key the earliest row wins.
    val freshRows = rows.withIndex()
        .filter { it.value.importKey !in existingKeys }
        .distinctBy { it.value.importKey }
    val sourceRunIds = dao.openBookshelfRunIds()

    // Nothing new and no other open runs to merge: reuse the latest bookshelf run.
    if (freshRows.isEmpty()) {
        val latestImportRunId = dao.latestImportRunId()
        if (sourceRunIds.isEmpty() || sourceRunIds == listOf(latestImportRunId)) {
            return requireNotNull(dao.latestBookshelfRunId()) { "Nothing to import in $fileName" }
        }
    }

    val sourceRuns = sourceRunIds.mapNotNull { dao.importRun(it) }
    val decision = sourceRuns.firstOrNull { run -> run.readFlagChoice != ReadFlagChoice.UNDECIDED }
    val run = ImportRun(
        fileName = fileName,
        createdAt = nowMillis(),
        readFlagChoice = decision?.readFlagChoice ?: ReadFlagChoice.UNDECIDED,
        readFlagMemberId = decision?.readFlagMemberId,
    )
    dao.insert(run)

    dao.insertImportRows(freshRows.map { (index, row) ->
        ImportRow(row.importKey, run.id, index, row)
    })

    if (sourceRunIds.isEmpty()) return run.id

    dao.moveOpenImportRows(sourceRunIds, run.id)
    // Tags are deduplicated by tag text; the earliest source run's copy wins.
    sourceRuns.flatMap { sourceRun -> dao.importTags(sourceRun.id) }
        .distinctBy { tag -> tag.tag }
        .forEach { tag ->
            dao.upsert(tag.copy(run.id))
        }
    return run.id
}
