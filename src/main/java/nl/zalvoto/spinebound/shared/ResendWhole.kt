package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

/** Sends the whole Work row for [workId] again, then flushes the pending changes. */
internal suspend fun TransactionScope<Unit>.resendWhole(workId: String) {
    run {
        // getValue throws if meta() has no "Work" table, before anything is sent.
        sendWhole(meta(), meta().tables.getValue("Work"), syncKey(workId))
        flushChanges()
    }
}
