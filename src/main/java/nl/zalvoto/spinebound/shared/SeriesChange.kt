package nl.zalvoto.spinebound.shared

/** A work together with the series hints assigned to it. */
data class SeriesChange(val workId: String, val title: String, val hints: List<SeriesHint>)
