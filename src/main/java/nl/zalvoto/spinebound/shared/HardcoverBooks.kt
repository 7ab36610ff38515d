package nl.zalvoto.spinebound.shared

/**
 * A source of Hardcover book details: what it can say about a book, and the volumes of a series.
 */
interface HardcoverBooks {
    /** Whether this source can currently be asked. */
    val connected: Boolean

    /** Whether Hardcover has refused the reader's token. */
    val tokenRejected: Boolean get() = false

    /** Whatever Hardcover says about [isbn], or `null` when it has nothing. */
    suspend fun find(isbn: Isbn?, title: String?, author: String?): HardcoverBook?

    /** The volumes of a series, asked by catalogue [id] or by [name] and its [authors]. */
    suspend fun seriesVolumes(id: Long?, name: String, authors: Collection<String>): List<HardcoverVolume>?
}
