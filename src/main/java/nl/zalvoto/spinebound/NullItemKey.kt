package nl.zalvoto.spinebound

@Suppress("FunctionName")
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever is passed in.
     */
    override fun invoke(item: Any?): Nothing? = null
}
