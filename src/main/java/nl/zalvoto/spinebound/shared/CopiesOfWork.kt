package nl.zalvoto.spinebound.shared

/**
 * The copies of one work: [same] and [others], with [size] counting both.
 */
data class CopiesOfWork(val same: List<ShelfItem>, val others: List<ShelfItem>) {
    /**
     * An item present in both lists is counted twice; nothing is deduplicated.
     */
    val size: Int get() = same.size + others.size
}
