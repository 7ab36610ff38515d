/*
 * Enumerates label sources, each paired with a readable label string.
 */
package nl.zalvoto.spinebound.shared

enum class LabelSource(val label: String) {
    USER("You"),
    HARDCOVER("Hardcover"),
    GOOGLE_BOOKS("Google Books"),
    OPEN_LIBRARY("Open Library"),
}
