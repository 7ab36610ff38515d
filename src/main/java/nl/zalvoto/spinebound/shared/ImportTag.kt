package nl.zalvoto.spinebound.shared

/** What a tag from an import means. */
data class ImportTag(
    val runId: String,
    val tag: String,
    val meaning: TagMeaning,
    val memberId: String? = null,
    val status: ReadingStatus? = null,
)
