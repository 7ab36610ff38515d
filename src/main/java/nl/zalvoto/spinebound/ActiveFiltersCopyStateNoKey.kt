package nl.zalvoto.spinebound

// Default per-item content type: none.
object ActiveFiltersCopyStateNoKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every copy-state chip shares a null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
