/*
 * Holds a title and author names for one position, which as a Double can be fractional, such as
 * 1.5.
 */
package nl.zalvoto.spinebound.shared

data class VolumeTitle(val position: Double, val title: String, val authors: List<String>)
