/*
 * Returns the key for an index by passing that item to key.
 */
package nl.zalvoto.spinebound

private class ItemKeyLambda10(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
