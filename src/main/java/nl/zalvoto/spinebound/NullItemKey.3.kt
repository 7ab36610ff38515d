package nl.zalvoto.spinebound

/** Yields null for any item. */
internal class NullItemKey : (Any) -> Any? {
    /**
     * The item is ignored, so every item gets the same null key.
     */
    override fun invoke(item: Any): Any? = null
}
