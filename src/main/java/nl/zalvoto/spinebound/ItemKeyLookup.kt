/*
 * Maps a list position to the key computed for the item there.
 */
package nl.zalvoto.spinebound

class ItemKeyLookup(val key: Function1<Any?, Any?>, val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(idx: Int): Any? {
    return key(items[idx])
  }
}
