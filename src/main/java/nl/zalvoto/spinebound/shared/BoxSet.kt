package nl.zalvoto.spinebound.shared

/** A box set with its own title, ISBN and cover. */
data class BoxSet(
    val id: String = newId(),
    val title: String,
    val isbn: String? = null,
    val coverUrl: String? = null,
    val coverHash: String? = null,
    val createdAt: Long = nowMillis(),
)
