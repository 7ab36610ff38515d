package nl.zalvoto.spinebound

/**
 * Crash-loop detection: decides whether the previous start crashed and
 * whether enough crashes have piled up to start in safe mode.
 */
object CrashLoop {
    /** Uptime threshold in milliseconds. */
    const val UP_MS = 10_000L

    /** The crash count at which safe mode kicks in. */
    const val SAFE_AFTER = 2

    /** Exit reason codes that count as a crash. */
    private val CRASH_REASONS = setOf(4, 5, 6, 7)

    /**
     * With a recorded [exitReason], the previous start crashed when that reason is one of
     * [CRASH_REASONS]; without one, falls back to whether the app was still in the foreground.
     */
    fun previousStartCrashed(exitReason: Int?, wasForeground: Boolean): Boolean =
        exitReason?.let { it in CRASH_REASONS } ?: wasForeground

    /** Counts one more crash while the marker is set, otherwise resets to zero. */
    fun crashesBefore(markerSet: Boolean, previousCrashes: Int): Int =
        if (markerSet) previousCrashes + 1 else 0

    /**
     * With SAFE_AFTER at 2, one crash still starts normally and the second in a row enters safe
     * mode. crashesBefore resets the count to zero once the marker is unset, so the crashes must
     * be consecutive.
     */
    fun isSafeMode(crashes: Int): Boolean = crashes >= SAFE_AFTER
}
