package nl.zalvoto.spinebound.shared

/** A copy of a book. Several copies may reference the same [Work]. */
data class Copy(
    val id: String = newId(),
    val workId: String,
    val status: CopyStatus = CopyStatus.OWNED,
    val addedAt: Long,
    val purchasedFrom: String? = null,
    val purchasePriceCents: Long? = null,
    val purchaseCurrency: String? = null,
    val purchasedAt: Long? = null,
    val notes: String? = null,
    /** Shelf placement (null = unassigned). */
    val shelfId: String? = null,
    val removedReason: RemovalReason? = null,
    val removedNote: String? = null,
    val removedAt: Long? = null,
    /** Optional outbound link. */
    val sourceUrl: String? = null,
    val format: BookFormat = BookFormat.PAPERBACK,
    val platform: String? = null,
    /** The box set this copy belongs to, if any. */
    val boxSetId: String? = null,
    /** Optional position on the shelf. */
    val shelfPos: Double? = null,
    /** Per-copy ISBN. */
    val isbn13: String? = null,
    val isbn10: String? = null,
    val publisher: String? = null,
    /** Per-copy cover; null = inherit the work's. */
    val coverUrl: String? = null,
    /** Hash for [coverUrl]. */
    val coverHash: String? = null,
)
