package nl.zalvoto.spinebound.shared

/** A live cover that has no ledger row yet and is to be adopted into the ledger: its owner
 *  kind, the owning record's id, and the cover URL. */
data class CoverToAdopt(
    val owner: CoverOwner,
    val id: String,
    val url: String,
)
