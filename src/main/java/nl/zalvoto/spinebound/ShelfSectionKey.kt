package nl.zalvoto.spinebound

/** Maps a lazy-list index to the key of the shelf group at that position. */
internal class ShelfSectionKey(
    private val key: (SpineGroup) -> Any,
    private val items: List<SpineGroup>,
) : (Int) -> Any {
    /**
     * Keys must be unique across the list, or the lazy layout throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
