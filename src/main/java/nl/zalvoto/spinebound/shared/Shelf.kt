package nl.zalvoto.spinebound.shared

/** A named shelf with its position. */
data class Shelf(
    val id: String = newId(),
    val name: String,
    val position: Int,
)
