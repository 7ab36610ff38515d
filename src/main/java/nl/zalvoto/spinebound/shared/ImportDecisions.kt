package nl.zalvoto.spinebound.shared

/** A run's working decisions: what raw "read" means and for which reader, and the tag cards by tag. */
data class ImportDecisions(
    val readFlag: ReadFlagChoice,
    val readFlagMemberId: String?,
    val tags: Map<String, ImportTag>,
)
