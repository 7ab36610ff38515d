package nl.zalvoto.spinebound.shared

import androidx.room.PooledConnection
import androidx.room.Transactor
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

/** Tables counted under each clear-your-library category, by display name. */
private val CLEAR_CATEGORIES: List<Pair<String, List<String>>> = listOf(
    "Books & copies" to listOf("Work"),
    "Series & box sets" to listOf("Series", "BoxSet"),
    "Reading history & ratings" to listOf("ReadingEvent"),
    "Notes" to listOf("NoteEntry"),
    "Loans" to listOf("Loan"),
    "Tags & lists" to listOf("Tag", "Collection"),
    "Activity log" to listOf("Activity"),
    "Shelves" to listOf("Shelf"),
    "Wishlists" to listOf("WishItem"),
)

/** Write a complete, self-contained backup of the live db to [path] (VACUUM INTO). */
suspend fun SpineboundDatabase.snapshotTo(path: String) {
    // VACUUM cannot run inside an open transaction, so this takes the writer connection without
    // starting one.
    useWriterConnection { c ->
        c.usePrepared("VACUUM INTO ?") { st: SQLiteStatement ->
            st.bindText(1, path)
            st.step()
        }
    }
}

/** Cheap stats of a backup's `.db`. [covers] is passed through from the caller. */
fun libraryCounts(dbPath: String, covers: Int): BackupCounts =
    BundledSQLiteDriver().open(dbPath).use { conn ->
        fun count(table: String): Int =
            conn.prepare("SELECT COUNT(*) FROM $table").use { st ->
                st.step()
                // toInt() wraps rather than clamps if a count ever exceeds Int.MAX_VALUE.
                st.getLong(0).toInt()
            }
        BackupCounts(count("Work"), count("Copy"), count("ReadingEvent"), count("NoteEntry"), count("Member"), covers)
    }

/** The `PRAGMA user_version` of [dbPath]. */
fun schemaVersionOf(dbPath: String): Int =
    BundledSQLiteDriver().open(dbPath).use { conn ->
        conn.prepare("PRAGMA user_version").use { st ->
            st.step()
            st.getLong(0).toInt()
        }
    }

/**
 * Wipe every user table for a backup restore, and the readers (`Member`) too when
 * [includeReaders] is set. SQLite, Room and full-text tables are left alone, and SyncState
 * keeps only its `member` row.
 */
suspend fun SpineboundDatabase.wipe(includeReaders: Boolean) {
    useWriterConnection { c ->
        c.immediateTransaction {
            val tables = c.usePrepared("SELECT name FROM sqlite_master WHERE type = 'table'") { st: SQLiteStatement ->
                generateSequence { if (st.step()) st.getText(0) else null }.toList()
            }.filter {
                // Skips SQLite's own tables, Android and Room bookkeeping, and every WorkFts*
                // full-text table, whose contents Room rebuilds.
                !it.startsWith("sqlite_") && it != "android_metadata" &&
                    it != "room_master_table" && !it.startsWith("WorkFts")
            }
            // Foreign keys are checked only at commit, so tables can be emptied in sqlite_master
            // order regardless of references between them.
            c.usePrepared("PRAGMA defer_foreign_keys = ON") { it.step() }
            c.usePrepared("DELETE FROM SyncState WHERE k <> 'member'") { it.step() }
            for (t in tables) {
                if (!includeReaders && t == "Member") continue
                if (t == "SyncState") continue  // handled above, keeping the 'member' row.
                c.usePrepared("DELETE FROM `$t`") { it.step() }
            }
        }
    }
}

/**
 * Wipe everything including readers, start syncing as [device] in [household], then apply
 * the backup's oplog [snapshot].
 */
suspend fun SpineboundDatabase.restartFromSnapshot(snapshot: Snapshot, device: String, household: String) {
    // Readers are wiped too, so the snapshot's ops rebuild everything from empty tables.
    wipe(includeReaders = true)
    syncWrite { startSync(device, household) }
    applyRemote(snapshot.ops, snapshot.seq)
}

/**
 * Delete the selected categories of data from the live library, atomically. Copies/loans
 * always go. Works referenced by a surviving wishlist or reading/note log are kept, with
 * their links. SyncState is never touched.
 *
 * [dryRun] computes the counts and rolls back; otherwise the changes are flushed to sync.
 */
suspend fun SpineboundDatabase.clearLibrary(selection: ClearSelection, dryRun: Boolean = false): List<ClearCount> =
    useWriterConnection { c: Transactor ->
        c.immediateTransaction {
            // Counted inside the same transaction, so a dry run reports exactly what the rollback
            // undoes.
            val before = counts(c)
            suspend fun exec(sql: String) = c.usePrepared(sql) { it.step() }
            exec("PRAGMA defer_foreign_keys = ON")
            // Copies, owners and loans go whatever the selection; foreign keys are deferred, so
            // the order is free.
            exec("DELETE FROM Loan")
            exec("DELETE FROM CopyOwner")
            exec("DELETE FROM Copy")
            if (selection.wishlists) {
                exec("DELETE FROM WishItemMember")
                exec("DELETE FROM WishItem")
            }
            if (selection.readings) exec("DELETE FROM ReadingEvent")
            if (selection.notes) exec("DELETE FROM NoteEntry")
            if (selection.tags) {
                listOf("WorkTag", "Tag", "CollectionItem", "Collection").forEach { exec("DELETE FROM `$it`") }
            }
            if (selection.activity) exec("DELETE FROM Activity")
            // Surviving content = referenced by the kept wishlist OR the reading/note log.
            val scoped = "workId NOT IN (SELECT workId FROM WishItem " +
                "UNION SELECT workId FROM ReadingEvent UNION SELECT workId FROM NoteEntry)"
            // Link rows of doomed works go first, while WishItem, ReadingEvent and NoteEntry
            // already reflect the selection.
            listOf("WorkLabel", "WorkGenre", "WorkSeries", "WorkTag", "CollectionItem", "Activity")
                .forEach { t -> exec("DELETE FROM `$t` WHERE $scoped") }
            // Work's key column is id, not workId.
            exec("DELETE FROM Work WHERE " + scoped.replace("workId NOT IN", "id NOT IN"))
            if (selection.series) {
                exec("DELETE FROM BoxSet")
                // Ancestors are kept so a surviving series never loses its parent chain.
                exec(
                    // keep series still linked to a work, plus all of their ancestors
                    "WITH RECURSIVE kept(id) AS (SELECT seriesId FROM WorkSeries " +
                        "UNION SELECT s.parentSeriesId FROM Series s JOIN kept ON s.id = kept.id " +
                        "WHERE s.parentSeriesId IS NOT NULL) DELETE FROM Series WHERE id NOT IN (SELECT id FROM kept)",
                )
            }
            if (selection.shelves) exec("DELETE FROM Shelf")
            val after = counts(c)
            // before and after share CLEAR_CATEGORIES' order. If Work drops from 120 to 30, the
            // result is ("Books & copies", 90, 30).
            val result = CLEAR_CATEGORIES.mapIndexed { i, (name, _) -> ClearCount(name, before[i] - after[i], after[i]) }
            if (dryRun) rollback(result)  // undoes everything and returns the counts
            flushChanges()
            result
        }
    }

private suspend fun count(c: Transactor, table: String): Int =
    c.usePrepared("SELECT COUNT(*) FROM `$table`") { st: SQLiteStatement ->
        st.step()
        st.getLong(0).toInt()
    }

/**
 * One sum per category, in CLEAR_CATEGORIES order. For example, "Tags & lists" adds the Tag and
 * Collection counts.
 */
private suspend fun counts(c: Transactor): List<Int> =
    CLEAR_CATEGORIES.map { (_, tables) -> tables.sumOf { count(c, it) } }
