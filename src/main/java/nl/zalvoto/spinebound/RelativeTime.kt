package nl.zalvoto.spinebound

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Relative phrase for a past millisecond timestamp. Present and future timestamps floor to
 * "just now".
 */
fun relativeTime(millis: Long, now: Long = System.currentTimeMillis()): String {
    // Clamping future timestamps to now keeps the delta non-negative; division floors, so 119
    // seconds gives "1 min ago".
    val deltaMin = (now - minOf(millis, now)) / 60_000
    val deltaHour = deltaMin / 60
    return when {
        deltaMin < 1 -> "just now"
        deltaMin < 60 -> "$deltaMin min ago"
        deltaHour < 24 -> if (deltaHour == 1L) "1 hour ago" else "$deltaHour hours ago"
        // 24 to 47 hours reads "yesterday"; 48 hours gives "2 days ago".
        deltaHour / 24 == 1L -> "yesterday"
        else -> "${deltaHour / 24} days ago"
    }
}

/** Formatter for [pattern] with English month and day names. */
fun englishDate(pattern: String): DateTimeFormatter {
    return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
}
