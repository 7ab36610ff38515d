package nl.zalvoto.spinebound.shared

import androidx.room.TransactionScope

/**
 * Queues every operation of the exported library for sync and returns how many were queued.
 */
internal suspend fun TransactionScope<Int>.queueWholeLibrary(): Int =
    run {
        val ops = exportAll()
        ops.forEach { queue(it) }
        // The count is the exported list's size, so an empty export returns 0.
        ops.size
    }
