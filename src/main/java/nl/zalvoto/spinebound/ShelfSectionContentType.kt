package nl.zalvoto.spinebound

/** Maps a lazy-list index to the content type of the shelf group at that position. */
internal class ShelfSectionContentType(
    private val contentType: (SpineGroup) -> Any?,
    private val items: List<SpineGroup>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
