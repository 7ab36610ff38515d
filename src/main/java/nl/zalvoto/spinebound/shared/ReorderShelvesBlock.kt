package nl.zalvoto.spinebound.shared

/** Reorder shelves by their new display order. */
internal class ReorderShelvesBlock(private val orderedIds: List<String>, private val library: Library) {
    suspend operator fun invoke() {
        // The first id gets position 0; shelves not listed keep their old position.
        orderedIds.forEachIndexed { index, id -> library.dao.setShelfPosition(id, index) }
    }
}
