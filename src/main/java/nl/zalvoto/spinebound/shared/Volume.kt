package nl.zalvoto.spinebound.shared

import kotlin.math.floor

/** One position in a series or list: an owned volume (with one or more copies), or a gap
 *  where no owned book carries that position. */
sealed interface Volume {
    /**
     * Null only on an owned volume without a position; a gap always has a whole-number position.
     */
    val position: Double?

    data class Owned(val copies: List<BrowseItem>, override val position: Double?) : Volume {
        /** The display representative: the first copy. */
        val book get() = copies.first()

        /** True for volumes between whole numbers (e.g. 1.5). */
        val isInBetween: Boolean get() = position != null && position != floor(position)

        /** Read by readerId on any copy? */
        fun readBy(readerId: String): Boolean =
            copies.any { it.reading[readerId]?.status == ReadingStatus.READ }

        /** Is any copy a physical format (as opposed to digital)? */
        val onShelf: Boolean get() = copies.any { !it.item.copy.format.isDigital }

        /** The distinct digital formats across the copies, sorted descending.
         *  Empty for a purely physical volume. */
        val digital: List<BookFormat> get() =
            copies.map { it.item.copy.format }.filter { it.isDigital }.distinct().sortedDescending()

        /** The copy to show for this volume: the one the reader finished, if any, else the first. */
        fun bookFor(readerId: String?): BrowseItem =
            copies.firstOrNull { readerId != null && it.reading[readerId]?.status == ReadingStatus.READ } ?: book
    }

    /**
     * A gap is numbered by whole positions only, so it never stands for an in-between volume like
     * 1.5.
     */
    data class Missing(val number: Int) : Volume {
        /**
         * Narrows the inherited Double? to a non-null Double; for example, 3 gives 3.0.
         */
        override val position: Double get() = number.toDouble()
    }
}
