package nl.zalvoto.spinebound

/** Maps a grid index to the content type of the item at that index. */
internal class CoverGridContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any?
{
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
