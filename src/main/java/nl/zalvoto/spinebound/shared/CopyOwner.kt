package nl.zalvoto.spinebound.shared

/** Links a copy to a member who owns it. */
data class CopyOwner(
    val copyId: String,
    val memberId: String,
)
