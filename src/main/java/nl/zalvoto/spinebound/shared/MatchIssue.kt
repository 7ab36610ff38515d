package nl.zalvoto.spinebound.shared

/** A reason a book's match can't be trusted, with a label for display. */
enum class MatchIssue(val label: String) {
    /**
     * The label is only for display, so compare issues by constant and not by label text.
     */
    INVALID_ISBN("ISBN fails its checksum"),
    ISBN_UNKNOWN("no source knows the ISBN"),
    TITLE_DIFFERS("title differs from the CSV"),
    AUTHOR_DIFFERS("author differs from the CSV"),
    SEVERAL_CANDIDATES("several possible books"),
    /**
     * Zero title-plus-author matches, as opposed to SEVERAL_CANDIDATES.
     */
    NO_CANDIDATE("no title + author match"),

    /** The series the source holds differs from the series the CSV names. */
    SERIES_DIFFERS("series differs from the CSV"),

    /** The CSV names a series but no source has one. */
    SERIES_ONLY_IN_CSV("series only in the CSV"),

    /** At least one source stayed unavailable. */
    SOURCE_INCOMPLETE("a source stayed unavailable"),
}
