package nl.zalvoto.spinebound.shared

/** One import, start to finish. */
data class ImportRun(
    val id: String = newId(),
    val fileName: String,
    val createdAt: Long,
    val status: ImportRunStatus = ImportRunStatus.STAGED,
    val message: String? = null,
    val readFlagChoice: ReadFlagChoice = ReadFlagChoice.UNDECIDED,
    // member the imported "read" flag applies to, if any
    val readFlagMemberId: String? = null,
)
