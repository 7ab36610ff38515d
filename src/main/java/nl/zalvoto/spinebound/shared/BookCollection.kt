package nl.zalvoto.spinebound.shared

/**
 * Equality covers id too, so two collections with equal name and position but different ids are
 * unequal.
 */
data class BookCollection(
    val id: String = newId(),
    val name: String,
    val position: Int,
    /** Publisher linked to this collection, if any. */
    val publisher: String? = null,
)
