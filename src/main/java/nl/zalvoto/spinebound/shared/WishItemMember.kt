/*
 * Pairs one wish item with one member by their ids.
 */
package nl.zalvoto.spinebound.shared

data class WishItemMember(
    val wishItemId: String,
    val memberId: String,
)
