package nl.zalvoto.spinebound

// Default per-item content type: none.
object ActiveFiltersTrailingNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every trailing item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
