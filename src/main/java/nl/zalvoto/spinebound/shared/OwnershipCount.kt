package nl.zalvoto.spinebound.shared

/** Who owns a catalog item and how many copies are held. */
data class OwnershipCount(
    val ownerIds: Set<String>,
    val copies: Int,
)
