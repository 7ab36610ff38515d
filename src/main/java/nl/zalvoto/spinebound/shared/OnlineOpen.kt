package nl.zalvoto.spinebound.shared

/**
 * Where the user may be sent to open a book online.
 */
sealed interface OnlineOpen {
    /** Opens a copy on the shelf. */
    data class OnShelf(val copyId: String) : OnlineOpen

    /** Opens a Work. */
    data class Work(val workId: String) : OnlineOpen
}
