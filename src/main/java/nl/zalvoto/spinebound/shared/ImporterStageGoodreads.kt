package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

/** Persist a parsed Goodreads CSV as one import run for [memberId].
 *  Rows with no reading for that reader are stored as `skipped`; the
 *  rest get the proposal produced by [matchGoodreads]. Only import
 *  keys not yet in the library are staged. Returns the new run's id. */
suspend fun TransactionScope<String>.stageGoodreadsRows(
    importer: Importer,
    rows: List<BookshelfRow>,
    fileName: String,
    memberId: String,
    works: List<Work>,
): String {
    val dao = importer.dao
    // Per-row cross-file dedupe — drop rows whose import key is
    // already in the library before staging anything. Same-file dupes
    // are collapsed too.
    val existing = dao.importKeys().toSet()
    // Indexing happens before filtering, so rowIndex keeps each row's position in the original
    // file; distinctBy keeps the first row seen for each key.
    val novel = rows.withIndex().filterNot { it.value.importKey in existing }
        .distinctBy { it.value.importKey }
    // Throws before the run is inserted, so a file with only known keys leaves no empty run
    // behind.
    require(novel.isNotEmpty()) { "Nothing new in $fileName for this reader" }

    val run = ImportRun(
        fileName = fileName,
        createdAt = nowMillis(),
        status = ImportRunStatus.DONE,
        readFlagChoice = ReadFlagChoice.MEMBER,
        readFlagMemberId = memberId,
    )
    // Inserted before its rows, which reference run.id.
    dao.insert(run)
    val stagedRows = novel.map { (index, row) ->
        val match = if (row.goodreadsReadings(memberId).isEmpty()) {
            ImportMatch(
                MatchConfidence.NONE, null, emptyList(), emptyList(),
                "shelf “${row["Exclusive Shelf"] ?: "?"}” isn't read, currently-reading or to-read"
            )
        } else matchGoodreads(row, works)
        // The import key doubles as the row id.
        ImportRow(
            importKey = row.importKey,
            runId = run.id,
            position = index,
            raw = row,
            status = if (row.goodreadsReadings(memberId).isEmpty())
                ImportRowStatus.SKIPPED else match.status,
            confidence = match.confidence,
            match = match,
        )
    }
    dao.insertImportRows(stagedRows)
    return run.id
}
