package nl.zalvoto.spinebound

// Default per-item content type: none.
object ActiveFiltersNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
