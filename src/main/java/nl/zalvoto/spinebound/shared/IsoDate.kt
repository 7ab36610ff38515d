package nl.zalvoto.spinebound.shared

import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The instant of UTC midnight on an ISO date such as `2024-03-05`; a time part after the date is
 * ignored. Null when the text doesn't start with a valid date.
 */
fun isoDateMillis(text: String): Long? =
    runCatching { LocalDate.parse(text.trim().take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
