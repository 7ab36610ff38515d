package nl.zalvoto.spinebound

/** The shelf picked in a shelf drawer, or null when none was. */
private data class Pick(val shelfId: String?)
