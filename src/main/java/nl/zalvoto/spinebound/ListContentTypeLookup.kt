/*
 * Turns a position in items into that item's content type.
 */
package nl.zalvoto.spinebound

class ListContentTypeLookup(val contentType: Function1<Any?, Any?>, val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(idx: Int): Any? {
    return contentType(items[idx])
  }
}
