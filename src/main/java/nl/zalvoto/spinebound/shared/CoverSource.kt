package nl.zalvoto.spinebound.shared

/**
 * The sources the cover search consults, each with a display [label].
 */
enum class CoverSource(val label: String) {
    /**
     * Declaration order fixes each entry's ordinal and its place in entries.
     */
    OPEN_LIBRARY("Open Library"),

    GOOGLE_BOOKS("Google Books"),

    APPLE_BOOKS("Apple Books"),

    HARDCOVER("Hardcover"),

    GOODREADS("Goodreads"),

    GOOGLE_IMAGES("Google Images"),
}
