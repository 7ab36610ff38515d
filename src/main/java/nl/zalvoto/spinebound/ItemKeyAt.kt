package nl.zalvoto.spinebound

/** Maps a list or grid index to the key of the item at that index. */
@Suppress("FunctionName")
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must be valid for items: outside it the list lookup throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
