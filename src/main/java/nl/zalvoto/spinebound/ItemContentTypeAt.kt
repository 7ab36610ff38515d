package nl.zalvoto.spinebound

/** Maps a list or grid index to the content type of the item at that index. */
@Suppress("FunctionName")
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed; the index must be valid for items, or the lookup throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
