package nl.zalvoto.spinebound.shared

/** A series with its sub-series nested underneath. */
data class SeriesGroup(val top: SeriesSummary, val subs: List<SeriesSummary>)
