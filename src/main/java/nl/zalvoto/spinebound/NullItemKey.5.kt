package nl.zalvoto.spinebound

/**
 * Returns null for any item.
 */
object NullItemKey : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
  /**
   * Returns null whatever the item, so no item supplies its own key.
   */
  override operator fun invoke(it: Any?): Nothing? = null
}
