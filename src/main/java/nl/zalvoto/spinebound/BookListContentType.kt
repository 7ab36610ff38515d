/*
 * Maps a list index to the content type of the entry at that index.
 */
package nl.zalvoto.spinebound

internal class BookListContentType(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
