package nl.zalvoto.spinebound.shared

import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Paces outbound API requests from one client and enforces a daily cap client-side.
 * Token-bucket pacing plus a daily counter; all calls are serialised through a [Mutex], so a
 * queued request waits its turn. A 429 response trips a local back-off that later requests heed;
 * a back-off or wait beyond [maxWaitMillis] fails fast instead of queueing behind it.
 */
class RateLimiter(
	private val burst: Int,
	private val refillMillis: Long,
	private val dailyCap: Int,
	private val maxWaitMillis: Long,
	usage: DailyUsage = DailyUsage(day = 0, count = 0),
	private val onUsage: (DailyUsage) -> Unit = {},
	private val now: () -> Long = ::nowMillis,
	private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
	private val mutex = Mutex()
	private var tokens = burst.toDouble()
	private var refilledAt = now()
	private var blockedUntil = 0L
	private var backOffs = 0
	private var usage = usage

	/** Requests used so far today; a stored count from a previous day reads as 0. */
	val usedToday: Int get() = (usage.takeIf { it.day == today() }?.count) ?: 0

	/** Waits for a free slot, or throws [RateLimitedException] if the daily cap is spent or the wait is too long. */
	suspend fun acquire() = mutex.withLock {
		// A new day (whole days of now()) restarts the count at 0 before the cap is checked.
		if (usage.day != today()) usage = DailyUsage(today(), 0)
		if (usage.count >= dailyCap) throw RateLimitedException("daily limit of $dailyCap requests reached")
		refill()
		// Fractional tokens give the exact wait: 0.25 tokens with refillMillis 1000 waits
		// ceil(0.75 × 1000) = 750 ms.
		val refillWait = if (tokens >= 1.0) 0L else ceil((1.0 - tokens) * refillMillis).toLong()
		// A back-off and a refill wait overlap, so only the longer applies.
		val waitMillis = maxOf(blockedUntil - now(), refillWait)
		if (waitMillis > maxWaitMillis) {
			throw RateLimitedException("rate limited, try again in ${(waitMillis + 999) / 1000} s")
		}
		if (waitMillis > 0) {
			sleep(waitMillis)
			// Refill again so the slept time is credited before a token is spent.
			refill()
		}
		tokens -= 1.0
		usage = usage.copy(count = usage.count + 1)
		onUsage(usage)
	}

	/** A 429 was received: empty the bucket and park later requests - by [retryAfterMillis] when supplied, otherwise 2 s doubling up to 5 min. */
	suspend fun onTooManyRequests(retryAfterMillis: Long? = null) = mutex.withLock {
		backOffs++
		val backOff = retryAfterMillis ?: minOf(2_000L shl (backOffs - 1).coerceAtMost(8), 300_000L)
		blockedUntil = now() + backOff
		tokens = 0.0
		// Restarting the refill clock means time before the 429 earns no tokens.
		refilledAt = now()
	}

	/** A request got through: reset the back-off. */
	suspend fun onSuccess() = mutex.withLock { backOffs = 0 }

	private fun refill() {
		val currentTime = now()
		tokens = minOf(burst.toDouble(), tokens + (currentTime - refilledAt).toDouble() / refillMillis)
		refilledAt = currentTime
	}

	private fun today(): Long = now() / 86_400_000L
}
