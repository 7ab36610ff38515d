package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Medium

/**
 * A request for the Shelf.
 *
 *  - [shelfId]  → the shelf to load.
 *  - [author]   → the author to look for.
 *  - [clear]    → whether to clear the current state.
 *  - [view]     → the view to switch to.
 *  - [format]   → the medium to switch to.
 *  - [select]   → whether to enable select mode.
 *
 * Fields may be combined.
 */
data class ShelfRequest(
    val shelfId: String?,
    val author: String? = null,
    val clear: Boolean = false,
    val view: BooksView? = null,
    val format: Medium? = null,
    val select: Boolean = false,
) {
    /**
     * Preset requests, built once and shared. As data class values, any request with the same
     * fields compares equal to them. Both leave shelfId null and set clear.
     */
    companion object {
        /** Clears everything, no shelf or view set. */
        val all = ShelfRequest(null, clear = true)

        /** Clears everything and switches to the series view. */
        val series = ShelfRequest(null, clear = true, view = BooksView.SERIES)
    }
}
