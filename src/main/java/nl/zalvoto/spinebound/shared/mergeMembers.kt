package nl.zalvoto.spinebound.shared

import androidx.room.PooledConnection
import androidx.room.TransactionScope

internal suspend fun Library.mergeMembers(
    scope: TransactionScope<String>,
    keepId: String,
    removeId: String,
): String {
    val keep = requireNotNull(dao.member(keepId)) { "No reader $keepId" }
    requireNotNull(dao.member(removeId)) { "No reader $removeId" }
    // The id this returns, not keepId, is the one written back and returned.
    val survivor = mergeMember(scope as PooledConnection, removeId, keepId)
    dao.update(keep.copy(id = survivor))
    dao.dropDuplicateReadings(survivor)
    flushChanges(scope)
    return survivor
}
