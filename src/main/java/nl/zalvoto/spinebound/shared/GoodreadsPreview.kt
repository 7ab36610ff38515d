package nl.zalvoto.spinebound.shared

/** Wat de klant te weten komt vóórdat het bestand is ingelezen. */
data class GoodreadsPreview(
    val readyToAdd: Int,
    val alreadyThere: Int,
    val conflicts: Int,
    val undatedReads: Int = 0,
)
