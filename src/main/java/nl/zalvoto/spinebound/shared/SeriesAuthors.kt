package nl.zalvoto.spinebound.shared

/** The author names of a series' works. */
data class SeriesAuthors(val seriesId: String, val authors: List<String>)
