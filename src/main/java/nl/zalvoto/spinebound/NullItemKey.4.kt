package nl.zalvoto.spinebound

/**
 * Gives null for every item, whatever its type or value.
 */
object NullItemKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
