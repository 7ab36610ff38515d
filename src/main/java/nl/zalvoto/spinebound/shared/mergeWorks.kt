package nl.zalvoto.spinebound.shared

import androidx.room.PooledConnection
import androidx.room.TransactionScope

internal suspend fun Library.mergeWorks(
    scope: TransactionScope<String>,
    survivorId: String,
    mergedId: String,
    confirmTitle: String,
): String {
    requireNotNull(dao.work(survivorId)) { "No book $survivorId" }
    val merged = requireNotNull(dao.work(mergedId)) { "No book $mergedId" }
    // Nothing merges unless the typed title matches the removed book's title, ignoring case and
    // surrounding spaces.
    require(confirmTitle.trim().equals(merged.title.trim(), ignoreCase = true)) {
        "Type the title of the book that goes to confirm: ${merged.title}"
    }
    // The removed id goes first and the surviving id second.
    mergeWork(scope as PooledConnection, mergedId, survivorId)
    flushChanges(scope)
    return survivorId
}
