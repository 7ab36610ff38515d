/*
 * A single shared function object that maps every item to null.
 */
package nl.zalvoto.spinebound

private object NullItemLambda5 : (Any?) -> Nothing? {
  override fun invoke(item: Any?) = null
}
