/*
 * The content type for an index is contentType applied to the item at that position.
 */
package nl.zalvoto.spinebound

private class ItemContentTypeLambda7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
