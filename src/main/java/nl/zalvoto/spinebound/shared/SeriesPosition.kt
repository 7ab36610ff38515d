/*
 * Pairs a series id with an optional, possibly fractional, position.
 */
package nl.zalvoto.spinebound.shared

data class SeriesPosition(val seriesId: String, val position: Double?)
