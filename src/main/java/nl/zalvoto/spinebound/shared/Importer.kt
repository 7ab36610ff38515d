package nl.zalvoto.spinebound.shared

import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

/**
 * Stages CSV imports, drives the matching loop within a budget, and commits the result.
 *
 * Before each row the loop asks whether the budget is spent. If it is, it sets the run to
 * "paused" and returns. Running again picks up the rows that are still pending.
 */
class Importer(private val db: SpineboundDatabase) {
    internal val dao: LibraryDao = db.dao()

    /** Every import run. */
    val runs: Flow<List<ImportRun>> = dao.importRuns()

    fun rows(runId: String): Flow<List<ImportRow>> = dao.importRows(runId)

    /* --------------------------------------------------------------------------------------- */
    /* 1. Stage the files                                                                        */
    /* --------------------------------------------------------------------------------------- */

    /**
     * Parse a Bookshelf CSV and stage its rows, all in one immediate writer transaction.
     * Returns the run's id.
     */
    suspend fun stageBookshelf(csv: String, fileName: String): String {
        // Parsing runs before the transaction, so the write lock covers only the staging, and a
        // parse that throws leaves nothing staged.
        val rows = parseBookshelf(csv)
        // The immediate transaction takes the write lock up front and stages every row or none.
        return db.useWriterConnection { transactor ->
            transactor.immediateTransaction { stageBookshelfRows(rows, fileName) }
        }
    }

    /**
     * Parse a Goodreads export for [memberId]'s reads and stage it, alongside every work
     * already in the library.
     */
    suspend fun stageGoodreads(csv: String, fileName: String, memberId: String): String {
        val rows = parseGoodreads(csv, memberId)
        // The works are read before the writer transaction opens, so staging compares against the
        // library as of this read.
        val tracked = dao.allWorks()
        return db.useWriterConnection { transactor ->
            transactor.immediateTransaction { stageGoodreadsRows(this@Importer, rows, fileName, memberId, tracked) }
        }
    }

    /* --------------------------------------------------------------------------------------- */
    /* 2. The loop                                                                               */
    /* --------------------------------------------------------------------------------------- */

    /**
     * Match the run's pending rows until they're all matched or the budget runs out.
     *
     * [budgetSpent] returns a short reason string when the user's budget is exhausted, or null
     * to keep going. It's checked between rows, so a row already being matched finishes.
     */
    suspend fun run(
        runId: String,
        matcher: ImportMatcher,
        budgetSpent: () -> String? = { null },
    ): ImportProgress {
        if (dao.importRun(runId) == null) throw IllegalArgumentException("No import run $runId")
        dao.setImportRunStatus(runId, ImportRunStatus.RUNNING, null)

        // Pending rows are whatever hasn't matched yet, so a paused run resumes where it stopped.
        val pending = dao.pendingImportRows(runId)

        for (row in pending) {
            // The budget is checked before every row, the first included, so a budget already
            // spent pauses without matching anything. With no pending rows it is never asked and
            // the run goes straight to DONE.
            budgetSpent()?.let {
                dao.setImportRunStatus(runId, ImportRunStatus.PAUSED, it)
                return ImportProgress.Paused(it)
            }
            val m = try {
                // The second argument is true once the row has two or more counted attempts; a
                // SourceUnavailable pause is what adds one below.
                matcher.match(row.raw, row.attempts >= 2)
            } catch (e: SourceUnavailable) {
                // The source went away mid-row. Count the attempt and pause the run rather
                // than fail it.
                dao.countImportAttempt(row.importKey)
                // A null message becomes an empty reason.
                val reason = e.message.orEmpty()
                dao.setImportRunStatus(runId, ImportRunStatus.PAUSED, reason)
                return ImportProgress.Paused(reason)
            }
            // Each match is saved as soon as it is made, so a later pause keeps the rows matched
            // so far.
            dao.saveImportMatch(row.importKey, m.status, m.confidence, m)
        }

        dao.setImportRunStatus(runId, ImportRunStatus.DONE, null)
        return ImportProgress.Done
    }

    /* --------------------------------------------------------------------------------------- */
    /* 3. The report                                                                             */
    /* --------------------------------------------------------------------------------------- */

    /** The run's report, built from its staged rows, the series, their authors and the members. */
    suspend fun report(runId: String): ImportReport {
        // A series can appear in several entries; their author lists are joined in order,
        // duplicates kept. For example, (s1, [a]) and (s1, [b, a]) give s1 → [a, b, a].
        val authorsBySeries = dao.seriesAuthors().groupBy({ it.seriesId }, { it.authors })
            .mapValues { (_, all) -> all.flatten() }
        return importReport(
            dao.importRowsNow(runId),
            dao.allSeries(),
            authorsBySeries,
            dao.membersNow(),
        )
    }

    /* --------------------------------------------------------------------------------------- */
    /* 4. The decisions                                                                          */
    /* --------------------------------------------------------------------------------------- */

    /** The run's working decisions: the tag cards, and which reader "read" earned. */
    suspend fun decisions(runId: String): ImportDecisions {
        val run = dao.importRun(runId) ?: throw IllegalArgumentException("No import run $runId")
        return ImportDecisions(
            run.readFlagChoice,
            run.readFlagMemberId,
            dao.importTags(runId).associateBy { it.tag },
        )
    }

    /** Pick what raw "read" means for this run. */
    suspend fun setReadFlag(runId: String, choice: ReadFlagChoice, memberId: String? = null) {
        // Check both directions: a reader only with MEMBER, and MEMBER only with a reader.
        require((choice == ReadFlagChoice.MEMBER) == (memberId != null)) {
            "A reader goes with MEMBER, and only with MEMBER"
        }
        // The pairing check runs first, so a bad pairing fails even when the run doesn't exist.
        if (dao.importRun(runId) == null) {
            throw IllegalArgumentException("No import run $runId")
        }
        dao.setImportRunReadFlag(runId, choice, memberId)
    }

    /** File a card into its bucket, or move it. */
    suspend fun setTagMeaning(tag: ImportTag) {
        dao.upsert(tag)
    }

    /** Set who physically owns these books before they commit, in bulk. */
    suspend fun setOwners(importKeys: Collection<String>, ownerIds: Set<String>) {
        // An empty owner set is rejected; an empty key collection is passed through as an empty
        // list.
        require(ownerIds.isNotEmpty()) { "A copy needs at least one owner" }
        dao.setImportRowOwners(importKeys.toList(), Converters().fromList(ownerIds.toList()))
    }

    /**
     * What the commit gate checks for this row: which decisions it still waits on. [commit]
     * uses the same function to decide whether a row may commit.
     */
    suspend fun plan(row: ImportRow): CommitPlan {
        val d = decisions(row.runId)
        return planCommit(row, d, dao.membersNow())
    }

    /* --------------------------------------------------------------------------------------- */
    /* 5. The reviewing                                                                          */
    /* --------------------------------------------------------------------------------------- */

    /**
     * Accept a row onto its match, or onto [book] — the user's pick when the matcher landed
     * wrong or found nothing. Committing happens in [commit]; this only decides.
     */
    suspend fun accept(importKey: String, book: BookData? = null) {
        val row = dao.importRow(importKey) ?: throw IllegalArgumentException("No staged row $importKey")
        // Accepting a committed row throws, whereas skip and reopen leave it untouched without
        // complaint.
        check(row.status != ImportRowStatus.COMMITTED) { "Already in the library" }
        // Without a match, a NONE-confidence placeholder holds the user's pick.
        val match = row.match
            ?: ImportMatch(MatchConfidence.NONE, null, emptyList(), emptyList(), "accepted without a match")
        // An explicit book wins over the matcher's choice. With neither one the call throws and
        // the row is unchanged.
        val chosen = book ?: match.chosen
            ?: throw IllegalArgumentException("Pick a book to accept")
        dao.update(row.copy(status = ImportRowStatus.ACCEPTED, match = match.copy(chosen = chosen)))
    }

    /** The user doesn't own / won't add this row. */
    suspend fun skip(importKey: String) = setStatus(importKey) { ImportRowStatus.SKIPPED }

    /** Un-skip or un-accept a row, back to what matching last decided. */
    suspend fun reopen(importKey: String) = setStatus(importKey) { it.match?.status ?: ImportRowStatus.PENDING }

    private suspend fun setStatus(importKey: String, to: (ImportRow) -> ImportRowStatus) {
        val row = dao.importRow(importKey) ?: throw IllegalArgumentException("No staged row $importKey")
        // Committed rows are ignored silently here and never raise an error.
        if (row.status == ImportRowStatus.COMMITTED) return // committed rows are left alone
        dao.update(row.copy(status = to(row)))
    }

    /* --------------------------------------------------------------------------------------- */
    /* 6. The commit                                                                             */
    /* --------------------------------------------------------------------------------------- */

    /**
     * Commit the run's matched and accepted rows into the library, one row at a time.
     *
     * Goodreads rows are left to [commitGoodreads]. Rows still waiting on decisions are counted
     * as awaiting; a row that fails is noted and the rest go on.
     */
    suspend fun commit(runId: String): CommitSummary {
        val lib = Library(db)
        // Decisions and members are read once, so changes made while the loop runs don't affect
        // this pass. A missing run throws before anything commits.
        val d = decisions(runId) // snapshot of the run's decisions
        val members = dao.membersNow()
        var added = 0
        var attached = 0
        var awaiting = 0
        val failed = mutableListOf<String>()

        for (row in dao.importRowsNow(runId)) {
            // Goodreads rows are skipped whatever their status.
            if (row.isGoodreads()) continue
            if (row.status != ImportRowStatus.MATCHED && row.status != ImportRowStatus.ACCEPTED) continue
            // Not ready is never an error: the row waits and counts as awaiting.
            val plan = planCommit(row, d, members)
            if (plan.missing.isNotEmpty()) {
                awaiting++
                continue
            }
            try {
                val c = lib.commitImportRow(row.importKey, plan)
                // A row that was already in the library counts toward neither added nor attached.
                if (!c.already) added++
                if (c.attached && !c.already) attached++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += "${row.raw.cleanTitle}: ${e.message}"
            }
        }

        // Nothing is logged when every row was awaiting, already present or failed.
        if (added > 0) lib.logImport("$added books")

        return CommitSummary(added, attached, awaiting, failed)
    }

    /* --------------------------------------------------------------------------------------- */
    /* 7. Goodreads reads                                                                        */
    /* --------------------------------------------------------------------------------------- */

    /** The library's work for [book]: by ISBN-13 first, then by exact title and authors. */
    private suspend fun workFor(book: BookData): Work? {
        // A row with an ISBN but no work under it still falls through to the title match.
        book.isbn?.let { isbn ->
            dao.workByIsbn13(isbn.isbn13)?.let { return it }
        }
        // The fallback needs exact equality of the title and the author list, so case and author
        // order both matter.
        return dao.allWorks().firstOrNull { it.title == book.title && it.authors == book.authors }
    }

    /**
     * What committing the run's Goodreads reads would do: how many rows would add reads, are
     * already recorded, or conflict, and how many earlier reads would come along.
     */
    suspend fun goodreadsPreview(runId: String): GoodreadsPreview {
        // Throws IllegalArgumentException when the run is missing or has no reader set.
        val memberId = requireNotNull(dao.importRun(runId)?.readFlagMemberId)
        var apply = 0
        var already = 0
        var conflict = 0
        var earlier = 0

        for (row in dao.importRowsNow(runId)) {
            if (!row.isGoodreads()) continue
            if (row.status != ImportRowStatus.MATCHED && row.status != ImportRowStatus.ACCEPTED) continue
            val chosen = row.match?.chosen ?: continue
            // Rows whose book isn't in the library drop out of every count here, while
            // commitGoodreads lists them as failed.
            val work = workFor(chosen) ?: continue
            // The preview only reads and never writes readings.
            val action = goodreadsAction(dao.readingsNow(memberId, work.id), row.raw.goodreadsReadings(memberId))
            when (action) {
                is GoodreadsAction.Apply -> {
                    apply++
                    earlier += action.earlier.size
                }
                GoodreadsAction.Already -> already++
                is GoodreadsAction.Conflict -> conflict++
            }
        }

        return GoodreadsPreview(apply, already, conflict, earlier)
    }

    /**
     * Record the run's Goodreads reads for the run's reader on the works already in the
     * library. With [overwrite], conflicting reads are replaced; otherwise they're kept.
     */
    suspend fun commitGoodreads(runId: String, overwrite: Boolean = false): GoodreadsSummary {
        val lib = Library(db)
        val memberId = dao.importRun(runId)?.readFlagMemberId
        require(memberId != null) { "No reader on run $runId" }
        val failed = mutableListOf<String>()
        var added = 0
        var already = 0
        var kept = 0

        for (row in dao.importRowsNow(runId)) {
            if (!row.isGoodreads()) continue
            if (row.status != ImportRowStatus.MATCHED && row.status != ImportRowStatus.ACCEPTED) continue
            try {
                // error() throws IllegalStateException, which the catch below records, so the
                // remaining rows carry on.
                val work = row.match?.chosen?.let { workFor(it) } ?: error("not in your library")
                val outcome = lib.commitGoodreadsRow(
                    row.importKey,
                    memberId,
                    work.id,
                    row.raw.goodreadsReadings(memberId),
                    overwrite,
                )
                when (outcome) {
                    GoodreadsOutcome.ADDED -> added++
                    GoodreadsOutcome.ALREADY -> already++
                    GoodreadsOutcome.KEPT -> kept++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += "${row.raw.cleanTitle}: ${e.message}"
            }
        }

        // Only added reads are logged; kept and already-recorded reads are not.
        if (added > 0) lib.logImport("$added reads from Goodreads")

        return GoodreadsSummary(added, already, kept, failed)
    }

}
