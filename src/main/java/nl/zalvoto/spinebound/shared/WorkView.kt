package nl.zalvoto.spinebound.shared

/** A work with its series places and the single wish (if any). */
data class WorkView(val work: Work, val series: List<SeriesPlace>, val wish: Wish?)
