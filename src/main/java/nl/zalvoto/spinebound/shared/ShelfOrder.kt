package nl.zalvoto.spinebound.shared

/** How a shelf stands when nobody ordered it by hand: by author (see [authorKey]), a series'
 *  volumes together in their order, then by title. */
val automaticShelfOrder: Comparator<ShelfItem> =
    compareBy<ShelfItem> { authorKey(it.work) }
        .thenBy { it.primarySeries?.series?.name?.lowercase() }
        .thenBy { it.primarySeries?.entry?.position }
        .thenBy { it.work.title.lowercase() }

/** A shelf's copies as they stand in the bookcase: those placed by hand first, by their
 *  [Copy.shelfPos], then the rest in [automaticShelfOrder]. */
fun bookcaseOrder(items: List<ShelfItem>): List<ShelfItem> =
    items.filter { it.copy.shelfPos != null }.sortedBy { it.copy.shelfPos } +
        items.filter { it.copy.shelfPos == null }.sortedWith(automaticShelfOrder)

/** Whether a shelf's [items] stand in an order set by hand: at least one of them has a [Copy.shelfPos]. */
fun isManualShelf(items: List<ShelfItem>): Boolean = items.any { it.copy.shelfPos != null }

/** A shelf key between [before] and [after] (either end may be open), or null when the two
 *  leave no room for one. */
internal fun shelfKeyBetween(before: Double?, after: Double?): Double? {
    val key = when {
        before == null && after == null -> 1.0
        before == null -> after!! - 1.0
        after == null -> before + 1.0
        else -> (before + after) / 2
    }
    return key.takeIf { (before == null || it > before) && (after == null || it < after) }
}
