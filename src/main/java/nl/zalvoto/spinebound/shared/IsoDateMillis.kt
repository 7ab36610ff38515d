package nl.zalvoto.spinebound.shared

import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Midnight UTC, in epoch milliseconds, of the `yyyy-MM-dd` date that [text] starts with (a time after
 * it is ignored); null when it does not start with such a date.
 */
fun isoDateMillis(text: String): Long? =
    runCatching { LocalDate.parse(text.trim().take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        .getOrNull()
