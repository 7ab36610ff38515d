/*
 * Maps an index, given as any Number, to the contentType of the item there.
 */
package nl.zalvoto.spinebound

private class SeriesListItems11ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    /**
     * Out-of-range indexes throw.
     */
    fun invoke(index: Int): Any? = contentType(items[index])
}
