/*
 * A content-type lambda that returns null for every item it is given.
 */
package nl.zalvoto.spinebound

private val SeriesListContentType: (Any?) -> String? = { null }
