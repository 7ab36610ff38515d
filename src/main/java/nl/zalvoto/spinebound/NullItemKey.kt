package nl.zalvoto.spinebound

/**
 * Returns null for any item, whatever its type or value; null is the only value Nothing? (or
 * Void?) can hold.
 */
@Suppress("FunctionName")
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever is passed in. The item is ignored, so every item gets
     * the same null key and no item supplies its own key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
