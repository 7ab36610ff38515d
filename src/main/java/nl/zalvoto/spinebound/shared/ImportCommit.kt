package nl.zalvoto.spinebound.shared

/** What committing one staged import row did: the copy it wrote or claimed, whether that copy
 *  went to a work already in the library, and whether the row had been committed before. */
data class ImportCommit(
    val copyId: String,
    val attached: Boolean,
    val already: Boolean,
)
