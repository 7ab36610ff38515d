package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem

/**
 * Box sets by id, plus a callback that opens a box set.
 */
class BoxSets(
    val byId: Map<String, BoxSet> = emptyMap(),
    val open: (id: String) -> Unit = {},
) {
    // Null when the copy has no box set or byId lacks it.
    fun of(item: BrowseItem): BoxSet? =
        item.item.copy.boxSetId?.let(byId::get)
}
