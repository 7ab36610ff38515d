package nl.zalvoto.spinebound.shared

/**
 * Two sources presented as one: this one while it is connected, [fallback] otherwise.
 */
fun HardcoverBooks.orElse(fallback: HardcoverBooks): HardcoverBooks = object : HardcoverBooks {

    // A getter, so the choice is made again on each call: once this source connects, later calls
    // go to it instead of the fallback.
    private val afterSignIn get() = this@orElse.takeIf { it.connected } ?: fallback

    // Connected when either source can answer.
    override val connected get() = this@orElse.connected || fallback.connected

    // A refused token only counts while the fallback cannot answer instead.
    override val tokenRejected get() = this@orElse.tokenRejected && !fallback.connected

    override suspend fun find(isbn: Isbn?, title: String?, author: String?) =
        afterSignIn.find(isbn, title, author)

    override suspend fun seriesVolumes(id: Long?, name: String, authors: Collection<String>) =
        afterSignIn.seriesVolumes(id, name, authors)
}
