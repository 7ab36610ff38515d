package nl.zalvoto.spinebound.shared

/** Where one CSV row stands in a run, as the report counts it. */
enum class ImportRowStatus {
    /** Read from the CSV, not yet matched. */
    PENDING,

    /** The match found one book on its own. */
    MATCHED,

    /** Needs a person to decide. */
    NEEDS_REVIEW,

    /** Nothing was found, or the lookup itself failed. */
    UNMATCHED,

    /** A suggestion was accepted or the row was confirmed by hand. */
    ACCEPTED,

    /** Skipped; not written to the library. */
    SKIPPED,

    /** Written to the library. */
    COMMITTED,
}
