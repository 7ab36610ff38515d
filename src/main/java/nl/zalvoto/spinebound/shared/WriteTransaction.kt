/*
 * Runs a block inside an immediate Room transaction, then calls flushChanges on that same
 * transaction's connection before commit, and returns the block's result unchanged.
 */
package nl.zalvoto.spinebound.shared

import androidx.room.Transactor
import androidx.room.immediateTransaction

/**
 * An immediate write transaction: runs [block], then flushes the
 * changes on the same connection before the transaction ends.
 */
internal suspend fun <T> writeTransaction(
    transactor: Transactor,
    block: suspend () -> T,
): T = transactor.immediateTransaction {
    val result = block()
    flushChanges()
    result
}
