package nl.zalvoto.spinebound.shared

/** The book numbers missing from a series, with the series' authors. */
data class SeriesGap(val series: Series, val missing: List<Int>, val authors: List<String>)
