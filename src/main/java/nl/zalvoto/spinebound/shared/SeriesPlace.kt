package nl.zalvoto.spinebound.shared

/** A work's series entry paired with the series it belongs to. */
data class SeriesPlace(val entry: WorkSeries, val series: Series)
