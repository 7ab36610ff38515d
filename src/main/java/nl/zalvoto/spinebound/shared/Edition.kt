package nl.zalvoto.spinebound.shared

/**
 * One edition of a book, described by its page count and [BookFormat]. Either field may be `null`.
 */
data class Edition(val pages: Int?, val format: BookFormat?)

/** Maps a free-text format description to a coarse [BookFormat], null when unclear. */
public fun bookFormat(text: String): BookFormat? {
    val v = text.lowercase()
    // Lowercasing makes matching case-insensitive. The first matching branch wins, so audio beats
    // e-book, and e-book beats hardcover and paperback.
    return when {
        "audio" in v -> BookFormat.AUDIOBOOK
        "ebook" in v || "e-book" in v || "kindle" in v || "electronic" in v || "epub" in v ->
            BookFormat.EBOOK
        "hard" in v || "gebonden" in v || "board" in v || "library binding" in v ->
            BookFormat.HARDCOVER
        "paper" in v || "soft" in v || "pocket" in v || "mass market" in v || "trade" in v ||
            "ingenaaid" in v -> BookFormat.PAPERBACK
        else -> null
    }
}
