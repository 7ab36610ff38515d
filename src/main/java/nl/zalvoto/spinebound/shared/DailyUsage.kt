package nl.zalvoto.spinebound.shared

/** One day's user-write count for the usage chart: the day bucket and how many writes
 *  landed in it. */
data class DailyUsage(
    val day: Long,
    val count: Int,
)
