package nl.zalvoto.spinebound.shared

import kotlin.math.roundToInt

/** Reading progress: [read] out of a [total]. */
data class ReadShare(
	val read: Int,
	val total: Int,
) {
	/** Whole-number percentage read; 0 when [total] is 0. */
	val percent: Int get() = if (total == 0) 0 else (read * 100.0 / total).roundToInt()
}
