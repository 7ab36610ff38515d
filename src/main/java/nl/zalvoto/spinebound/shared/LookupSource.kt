package nl.zalvoto.spinebound.shared

/** Where a lookup came from. */
enum class LookupSource {
    /**
     * These are the keys of failed and members of unavailable in LookupResult.
     */
    OPEN_LIBRARY, GOOGLE_BOOKS, HARDCOVER, MANUAL,
}
