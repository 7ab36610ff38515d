/*
 * Bundles a wish item with its work and the members wanting it.
 */
package nl.zalvoto.spinebound.shared

data class Wish(val item: WishItem, val work: Work, val wantedBy: List<Member>)
