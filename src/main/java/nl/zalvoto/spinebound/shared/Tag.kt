package nl.zalvoto.spinebound.shared

/** A user's tag: name is the user's own spelling (display), key is the form it is looked up by. */
data class Tag(val id: String = newId(), val name: String, val key: String)
