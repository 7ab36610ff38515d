/*
 * Immutable record of one user's book entry: only id, bookId and statusId are required, while
 * rating, dates, reads, the edition and book ISBN sets, title and authors default to null or
 * empty.
 */
package nl.zalvoto.spinebound.shared

data class HardcoverUserBook(
    val id: Long,
    val bookId: Long,
    val statusId: Int,
    val rating: Double? = null,
    val updatedAt: String? = null,
    val lastReadDate: Long? = null,
    val reads: List<HardcoverRead> = emptyList(),
    val editionIsbns: Set<String> = emptySet(),
    val bookIsbns: Set<String> = emptySet(),
    val title: String = "",
    val authors: List<String> = emptyList(),
)
