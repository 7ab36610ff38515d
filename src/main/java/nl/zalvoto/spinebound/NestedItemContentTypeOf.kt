package nl.zalvoto.spinebound

/** Content type of the item at the given index. */
class NestedItemContentTypeOf(private val contentType: kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?>, private val items: List<kotlin.Any?>) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * The index is checked against items; out of range throws IndexOutOfBoundsException.
   */
  override operator fun invoke(it: Int): Any? = contentType(items[it])
}
