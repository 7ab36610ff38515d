package nl.zalvoto.spinebound

/** Filter choices for a series list, each with its display label. */
internal enum class SeriesFilter(val label: String) { ALL("All"), IN_PROGRESS("In progress"), COMPLETE("Complete"), COMPLETE_ANY("Complete in any format"), MISSING("Missing books") }
