/*
 * Counts owned volumes against an optional total, listing missing numbers.
 */
package nl.zalvoto.spinebound.shared

data class SeriesProgress(
    val owned: Int,
    val total: Int?,
    val missing: List<Int>,
    val unnumbered: Int = 0,
    val extra: Int = 0,
    val inBetween: Int = 0,
) {
    /**
     * Never whole while total is null.
     */
    val isWhole: Boolean get() = total != null && owned == total

    val extras: Int get() = extra + inBetween
}
