package nl.zalvoto.spinebound.shared

/** A loan of one copy, as imported. */
data class ImportedLoan(
    val copyId: String,
    val title: String,
    val person: String,
    val lentOn: Long,
    val dueOn: Long?,
)
