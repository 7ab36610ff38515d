/*
 * Records one wished work; the id defaults to whatever newId() returns.
 */
package nl.zalvoto.spinebound.shared

data class WishItem(
    val id: String = newId(),
    val workId: String,
    val createdAt: Long,
    val sourceUrl: String? = null,
    val format: BookFormat? = null,
)
