package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BrowseItem

/** Browse items drawn together as one group, optionally belonging to a box. The key includes the
 * first book's copy id, so two copies of one title get distinct keys.
 */
internal class SpineGroup(val boxId: String?, val books: List<BrowseItem>) {
    /**
     * Throws on an empty group; the prefix keeps box keys apart from loose keys.
     */
    val key: String get() = (if (boxId != null) "box:" else "") + books.first().item.copy.id
}
