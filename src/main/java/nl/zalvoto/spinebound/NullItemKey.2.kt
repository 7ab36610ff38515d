package nl.zalvoto.spinebound

/**
 * Every item maps to null, the only value Void? can hold.
 */
private object NullItemKey : (Any?) -> Void? {
  override fun invoke(item: Any?): Void? = null
}
