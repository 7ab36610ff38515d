package nl.zalvoto.spinebound

/** Maps a grid index to the content type of the item at that index. */
internal class ItemContentTypeAt(
    private val contentType: (CoverTile) -> Any?,
    private val items: List<CoverTile>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed; the index must be valid for items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
