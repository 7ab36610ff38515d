/*
 * Member with a name and color; each construction without an id calls newId() for a fresh one.
 */
package nl.zalvoto.spinebound.shared

data class Member(
    val id: String = newId(),
    val name: String,
    val color: String
)
