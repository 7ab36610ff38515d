/*
 * Ignores its index argument and always returns null.
 */
package nl.zalvoto.spinebound

private object SeriesListItems11NullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
