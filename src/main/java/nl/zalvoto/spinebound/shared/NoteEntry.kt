/*
 * A member's note on a work: the id comes from newId() unless given, and updatedAt starts equal to
 * createdAt.
 */
package nl.zalvoto.spinebound.shared

data class NoteEntry(
    val id: String = newId(),
    val workId: String,
    val memberId: String,
    val text: String,
    val visibility: NoteVisibility = NoteVisibility.HOUSEHOLD,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
)
