/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package nl.zalvoto.spinebound

private class SeriesListItems10ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    /**
     * A non-Number index throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
    fun invoke(index: Int): Any? = contentType(items[index])
}
