package nl.zalvoto.spinebound.shared

/** How many copies sit on a given shelf. */
data class ShelfCount(val shelfId: String, val copies: Int)
