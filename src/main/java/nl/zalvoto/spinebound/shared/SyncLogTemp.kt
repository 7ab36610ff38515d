// TEMPORARY stand-in on branch `library`, so the branch compiles before the lead's
// shared/SyncLog.kt lands. DELETE THIS FILE ON MERGE: SyncLog.kt declares the real flushChanges,
// which turns the SyncDirty rows into outbox ops. This one records nothing.
package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

suspend fun TransactionScope<*>.flushChanges() {}
