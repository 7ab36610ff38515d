package nl.zalvoto.spinebound.shared

/** Place [copy] at [at] relative to [others]: move it onto [shelfId] first (skipped within a
 * shelf), then order it — one fractional write between its neighbours when every other item
 * carries a key, else renumber the whole shelf once. */
internal class PlaceOnShelfBlock(
    private val copy: Copy,
    private val shelfId: String?,
    private val library: Library,
    private val copyId: String,
    private val others: List<ShelfItem>,
    private val at: Int,
) {
    suspend operator fun invoke() {
        if (copy.shelfId != shelfId) library.dao.setShelf(listOf(copyId), shelfId)
        val pos =
            if (others.isEmpty() || others.any { it.copy.shelfPos == null }) {
                null
            } else {
                // Neighbours are others[at - 1] and others[at]; a missing end passes null.
                shelfKeyBetween(
                    others.getOrNull(at - 1)?.copy?.shelfPos,
                    others.getOrNull(at)?.copy?.shelfPos,
                )
            }
        if (pos != null) {
            library.dao.setShelfPos(copyId, pos)
        } else {
            // at must lie in 0..others.size for this insert.
            library.numberShelf(others.map { it.copy }.toMutableList().apply { add(at, copy) })
        }
    }
}
