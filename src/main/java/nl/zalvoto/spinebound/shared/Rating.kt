package nl.zalvoto.spinebound.shared

import kotlin.math.roundToInt

/**
 * The rating scale. A rating is stored as quarter-stars — 1 to 20 ≙ 0.25 to 5.0 stars — in a
 * single nullable `Int`. This object holds the conversions.
 */
object Rating {
	/** The valid range of a stored rating, in quarter-stars. */
	val range: IntRange = 1..20

	/**
	 * Stores 0-5 stars as quarter-units, clamped to [range].
	 * Returns null for 0 stars, which means "no rating".
	 */
	fun fromStars(stars: Double): Int? = (stars * 4).roundToInt().coerceAtMost(range.last).takeIf { it in range }

	/** Increments or decrements a rating by [delta] quarter-units, capped at the top of [range]; null below it. */
	fun step(current: Int?, delta: Int): Int? = ((current ?: 0) + delta).coerceAtMost(range.last).takeIf { it in range }

	/** Returns a rating as a quarter-precision string. */
	fun format(quarters: Int): String {
		// Only stored ratings can be formatted; 0 or negative values throw.
		require(quarters in range) { "ratingQuarters must be in $range, was $quarters" }
		// For example, 7 quarters gives 7 % 4 = 3, so ".75", and 7 / 4 = 1, so "1.75".
		val suffix = when(quarters % 4) {
			0 -> ".0"
			1 -> ".25"
			2 -> ".5"
			else -> ".75"
		}
		return "${quarters / 4}$suffix"
	}

	/** Converts a stored rating to 0-5 stars. */
	fun toStars(quarters: Int): Double = quarters / 4.0
}
