/*
 * Maps a list index to the key of the entry at that position.
 */
package nl.zalvoto.spinebound

internal class BookListKey(
    private val key: (Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
