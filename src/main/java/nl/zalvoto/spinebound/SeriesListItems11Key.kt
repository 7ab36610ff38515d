/*
 * Resolves an index to key(items[index]), accepting any Number index.
 */
package nl.zalvoto.spinebound

private class SeriesListItems11Key(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    /**
     * Fractional indexes truncate toward zero.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = key(items[index])
}
