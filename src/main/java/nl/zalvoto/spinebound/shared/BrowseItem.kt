package nl.zalvoto.spinebound.shared

/**
 * A shelf item paired with its reading events, keyed by string.
 */
data class BrowseItem(
    val item: ShelfItem,
    val reading: Map<String, ReadingEvent>,
)
