package nl.zalvoto.spinebound.shared

/** A work's place in a series, with an optional position (e.g. book 3). */
data class WorkSeries(val workId: String, val seriesId: String, val position: Double? = null)
