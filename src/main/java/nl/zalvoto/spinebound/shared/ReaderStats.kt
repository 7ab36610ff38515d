/*
 * Holds a snapshot of reading totals, per-status counts and an optional average rating.
 */
package nl.zalvoto.spinebound.shared

data class ReaderStats(
	val booksRead: Int,
	val reads: Int,
	val ratedReads: Int,
	val averageQuarters: Int?,
	val statusCounts: Map<ReadingStatus, Int>,
	val listened: Int = 0,
	val unknownFormat: Int = 0,
)
