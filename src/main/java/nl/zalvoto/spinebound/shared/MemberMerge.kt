/*
 * Pairs two member ids, a loserId and a winnerId.
 */
package nl.zalvoto.spinebound.shared

data class MemberMerge(val loserId: String, val winnerId: String)
