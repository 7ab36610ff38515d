package nl.zalvoto.spinebound.shared

/** Joins shelf items with each member's reading events. */
internal fun browse(shelfItems: List<ShelfItem>, readings: List<ReadingEvent>): List<BrowseItem> {
    val byWork = currentReadings(readings).groupBy { it.workId }
    // A shelf item whose work has no readings gets an empty status map.
    return shelfItems.map { shelf ->
        val events = byWork[shelf.work.id].orEmpty()
        // The latest (current) event per member.
        val status = events.associateBy { it.memberId }
        BrowseItem(shelf, status)
    }
}
