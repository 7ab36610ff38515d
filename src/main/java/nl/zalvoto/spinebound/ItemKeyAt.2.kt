package nl.zalvoto.spinebound

/** Maps a grid index to the key of the item at that index. */
internal class ItemKeyAt(
    private val key: (CoverTile) -> Any,
    private val items: List<CoverTile>,
) : (Int) -> Any {
    /**
     * The index must be valid for items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
