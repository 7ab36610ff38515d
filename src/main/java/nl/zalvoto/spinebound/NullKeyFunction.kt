package nl.zalvoto.spinebound

// Default key function for lazy items: every item gets a null key.
private object NullKeyFunction : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
