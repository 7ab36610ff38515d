/*
 * Pairs a total count with per-Medium copy counts, held as separate fields.
 */
package nl.zalvoto.spinebound.shared

data class HomeCount(val total: Int, val copies: Map<Medium, Int>)
