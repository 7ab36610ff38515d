package nl.zalvoto.spinebound.shared

/**
 * The result of turning a shared link or text into book data.
 */
sealed interface ShareResolution {
    data class Found(val book: BookData) : ShareResolution

    /**
     * The share did not identify a book. [query] is a string to search for, and [sourceUrl] is
     * the page it came from, if any.
     */
    data class Unrecognised(val query: String, val sourceUrl: String? = null) : ShareResolution
}
