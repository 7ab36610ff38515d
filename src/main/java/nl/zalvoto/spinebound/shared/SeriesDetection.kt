package nl.zalvoto.spinebound.shared

/** Counts from a series detection: works examined and works linked to a series. */
data class SeriesDetection(val examined: Int, val linked: Int)
