package nl.zalvoto.spinebound

import kotlinx.coroutines.delay

/** The rest between foreground syncs that went through. */
private const val RESUME_REST_MS = 60_000L

/** Waits before each new try while the sync server restarts. */
private val RESTART_WAITS_MS = listOf(2_000L, 5_000L, 10_000L)

/**
 * Whether returning to the foreground should sync now: only in a household, and then when the last
 * round failed or at least a minute has passed since the last one started.
 */
internal fun resumeSyncDue(connected: Boolean, lastFailed: Boolean, sinceLastAttempt: Long): Boolean =
    connected && (lastFailed || sinceLastAttempt >= RESUME_REST_MS)

/**
 * Runs [block], trying again after a short wait while the server answers 503 (it is restarting).
 * Any other failure, or a 503 after the last wait, is thrown.
 */
internal suspend fun <T> retryWhileRestarting(block: suspend () -> T): T {
    for (wait in RESTART_WAITS_MS) {
        try {
            return block()
        } catch (e: SyncHttpException) {
            if (e.status != 503) throw e
        }
        delay(wait)
    }
    return block()
}
