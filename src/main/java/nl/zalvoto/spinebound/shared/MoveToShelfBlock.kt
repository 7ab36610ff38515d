/*
 * Moves the given non-digital copies onto one shelf or off every shelf, then, if shelf ordering is
 * enabled, numbers them after the shelf's highest position.
 */
package nl.zalvoto.spinebound.shared

/** Move several non-digital copies onto one shelf (or off into no shelf), appended in order. */
internal class MoveToShelfBlock(
    private val copyIds: Set<String>,
    private val library: Library,
    private val shelfId: String?,
) {
    suspend operator fun invoke() {
        val moved = copyIds
            .mapNotNull { library.dao.copy(it) }
            .filter { !it.format.isDigital && it.shelfId != shelfId }
        library.dao.setShelf(moved.map { it.id }, shelfId)
        if (!library.shelfOrderEnabled()) return
        var ref: Double? = if (shelfId == null) {
            null
        } else {
            library.dao.copiesNow()
                .filter { c -> c.shelfId == shelfId && moved.none { it.id == c.id } }
                .mapNotNull { it.shelfPos }
                .maxOrNull()
        }
        for (copy in moved) {
            // A null start keeps every position null; a start of 4.0 gives 5.0, 6.0, in set order.
            val next = ref?.plus(1.0)
            // Skips the write when the position already matches.
            if (next != copy.shelfPos) library.dao.setShelfPos(copy.id, next)
            ref = next
        }
    }
}
