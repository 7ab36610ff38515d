package nl.zalvoto.spinebound

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import nl.zalvoto.spinebound.shared.Hardcover
import nl.zalvoto.spinebound.shared.HardcoverScopeMissing
import nl.zalvoto.spinebound.shared.HardcoverTokenRejected
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.matchHardcover

/**
 * Reading-status sync from Hardcover for the member chosen on this phone.
 *
 * A pass runs at most every 6 h unless forced. Passes are incremental
 * from a stored cursor, with a full pass at least once a week or on demand.
 */
class HardcoverReadingSync(
    context: Context,
    private val library: Library,
    private val hardcover: Hardcover,
) {
    private val prefs = context.getSharedPreferences("hardcover-reading", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /**
     * readState() reads prefs, so prefs must be initialized above this line.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<HardcoverSyncState> = _state

    /** Active means switched on and signed in. */
    val active: Boolean get() = _state.value.enabled && hardcover.connected

    /** Stores the switch; switching on starts a forced pass right away. */
    fun setEnabled(on: Boolean) {
        prefs.edit().putBoolean(ENABLED, on).apply()
        publish()
        if (on) launch(manual = true)
    }

    /** Forgets all sync progress but keeps the on/off switch. */
    fun reset() {
        // clear() also drops the member, so the next pass clears again and runs in full.
        prefs.edit().clear().putBoolean(ENABLED, _state.value.enabled).apply()
        publish()
    }

    /** Fire-and-forget pass on the sync's own scope; [manual] skips the 6 h wait, [activate] asks for a full pass. */
    fun launch(manual: Boolean = false, activate: Boolean = false) {
        scope.launch { sync(force = manual, full = activate) }
    }

    /**
     * One pass. Returns the error message, or null when the pass ran
     * cleanly or was skipped. Concurrent triggers collapse: a call while a
     * pass runs is dropped. Failures other than cancellation are recorded
     * in prefs and returned as a message.
     */
    suspend fun sync(force: Boolean = false, full: Boolean = false): String? = withContext(Dispatchers.IO) {
        // Inactive or already-running calls return null without touching state; the lock is taken
        // outside the try, so the finally only unlocks a lock this call holds.
        if (!active || !mutex.tryLock()) return@withContext null
        val now = System.currentTimeMillis()
        try {
            if (!force && now - prefs.getLong(AT, 0) < AUTO_INTERVAL_MS) return@withContext null
            _state.value = _state.value.copy(running = true)
            run(now, full)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Hardcover reading sync failed: ${e.javaClass.name}: ${e.message}", e)
            val msg = describe(e)
            // The time is stored even on failure, so automatic passes still wait the 6 h interval
            // after an error.
            prefs.edit().putLong(AT, now).putString(ERROR, msg).apply()
            msg
        } finally {
            mutex.unlock()
            publish()
        }
    }

    private suspend fun run(now: Long, forceFull: Boolean) {
        // Reading progress is one person's, so without a local member there
        // is nothing to write to.
        val member = library.localMember.first()?.id
            ?: error("Pick who you are on this phone first (Settings → Readers).")

        // Member change: stored cursors and ids belong to the previous
        // reader, keep only the switch.
        if (prefs.getString(MEMBER, null) != member) {
            // This clears the cursor, so the check below always picks a full pass after a member
            // change. commit() writes synchronously, so the reads that follow see the cleared
            // prefs.
            prefs.edit().clear().putBoolean(ENABLED, _state.value.enabled).putString(MEMBER, member).commit()
        }

        // Full pass when asked, when no cursor is stored, or when the last
        // full pass is more than a week old.
        val since = prefs.getString(SINCE, null)
        val full = forceFull || since == null ||
            (now - prefs.getLong(FULL_AT, 0) > FULL_INTERVAL_MS)

        // Matches from the previous pass feed matching and the relink check. The in-loop edits to
        // the matched map never change them.
        val known = decodeMatched(prefs.getString(MATCHED, null))
        // A full pass rebuilds both sets from scratch, so books Hardcover no longer returns drop
        // out. An incremental pass edits the stored sets.
        val matched: MutableMap<Long, String> = if (full) mutableMapOf() else known.toMutableMap()
        val unmatched: MutableSet<Long> =
            if (full) mutableSetOf() else decodeIds(prefs.getString(UNMATCHED, null)).toMutableSet()

        val works = library.libraryWorks()
        var newSince = since
        // Last per-book failure; while set, the cursor is not advanced.
        var failure: Exception? = null
        var offset = 0
        do {
            // Pages are fetched by offset. The loop stops at the first page with fewer than 50
            // entries, so an empty first page ends it at once.
            val list = hardcover.userBooks(if (full) null else since, offset)
            for (book in list) {
                val work = matchHardcover(book, works, known)
                if (work == null) {
                    unmatched.add(book.bookId); matched.remove(book.bookId)
                    continue
                }
                unmatched.remove(book.bookId); matched[book.bookId] = work.id
                // An entry needs applying if it was edited after the cursor or
                // is now linked to a different work than before.
                val bookUpdatedAt = book.updatedAt
                // Timestamps are compared as strings, so the order is lexical. A book with no
                // timestamp, or any book when no cursor is stored, always counts as changed.
                val changed = since == null || bookUpdatedAt == null || bookUpdatedAt > since ||
                    known[book.bookId] != work.id
                if (changed || full) {
                    try {
                        if (changed) {
                            library.applyHardcoverBook(member, work.id, book)
                        } else {
                            // Full pass over an unchanged entry: only backfill start dates.
                            library.backfillHardcoverStarts(member, work.id, book)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Only the last failure is kept; its message goes into the stored error.
                        failure = e
                        Log.w(TAG, "Hardcover book ${book.bookId} not applied", e)
                    }
                }
                val updatedAt = book.updatedAt
                // The newest timestamp is tracked across failed books too, but it is only saved
                // when nothing failed.
                if (updatedAt != null && (newSince == null || updatedAt > newSince)) newSince = updatedAt
            }
            offset += list.size
        } while (list.size >= Hardcover.LIBRARY_PAGE)

        val edit = prefs.edit()
            .putString(MATCHED, matched.entries.joinToString(",") { "${it.key}:${it.value}" })
            .putString(UNMATCHED, unmatched.joinToString(","))
            .putLong(AT, now)
            .putString(
                ERROR,
                if (failure != null) {
                    "Some books couldn't be updated (${failure.message}). They're tried again next sync."
                } else {
                    null
                },
            )
        // The weekly full-pass clock restarts only after a full pass.
        if (full) edit.putLong(FULL_AT, now)
        // The cursor only moves when every book landed, so failed ones come back next pass.
        if (failure == null) edit.putString(SINCE, newSince)
        edit.commit()
    }

    /** A plain message for the status line. */
    private fun describe(e: Exception): String = when (e) {
        is HardcoverScopeMissing ->
            checkNotNull(e.message)
        is HardcoverTokenRejected ->
            "Hardcover no longer accepts your sign-in. Connect Hardcover again."
        is IllegalStateException ->
            e.message ?: "Sync failed."
        else ->
            "Couldn't reach Hardcover (${e.message}). Tried again later."
    }

    private fun publish() { _state.value = readState() }

    private fun readState(): HardcoverSyncState = HardcoverSyncState(
        enabled = prefs.getBoolean(ENABLED, true),
        lastSyncAt = prefs.getLong(AT, 0L).takeIf { it > 0 },
        matched = decodeMatched(prefs.getString(MATCHED, null)).size,
        notInLibrary = decodeIds(prefs.getString(UNMATCHED, null)).size,
        error = prefs.getString(ERROR, null),
    )

    /**
     * Null or empty input gives an empty set, because the lone "" does not parse. Non-numeric
     * entries are skipped.
     */
    private fun decodeIds(value: String?): Set<Long> =
        (value ?: "").split(',').mapNotNull { it.toLongOrNull() }.toSet()

    private fun decodeMatched(value: String?): Map<Long, String> =
        (value ?: "").split(',').mapNotNull { entry ->
            val parts = entry.split(':', limit = 2)
            // With limit 2 the work id may itself contain ':'. Entries without ':' or with a
            // non-numeric key are dropped.
            if (parts.size == 2) (parts[0].toLongOrNull() ?: return@mapNotNull null) to parts[1] else null
        }.toMap()

    private companion object {
        const val TAG = "HardcoverReadingSync"
        const val ENABLED = "enabled"
        const val AT = "at"
        const val SINCE = "since"
        const val FULL_AT = "fullAt"
        const val MEMBER = "member"
        const val MATCHED = "matched"
        const val UNMATCHED = "unmatched"
        const val ERROR = "error"

        // 6 × 60 × 60,000 = 21,600,000 ms.
        const val AUTO_INTERVAL_MS = 6 * 60 * 60_000L
        // 7 × 24 × 60 × 60,000 = 604,800,000 ms.
        const val FULL_INTERVAL_MS = 7 * 24 * 60 * 60_000L
    }
}
