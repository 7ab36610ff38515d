package nl.zalvoto.spinebound

/** Default content type for shelf items: none. */
internal object ShelfSectionNoContentType : (Any?) -> Nothing? {
    /**
     * Null content type lets every shelf item share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
