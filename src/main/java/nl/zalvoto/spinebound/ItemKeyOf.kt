package nl.zalvoto.spinebound

/** Key of the item at the given index. */
class ItemKeyOf(private val key: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?>, private val items: List<kotlin.Any?>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * The index is checked against items; out of range throws IndexOutOfBoundsException.
   */
  override operator fun invoke(it: Int): Any? = key(items[it])
}
