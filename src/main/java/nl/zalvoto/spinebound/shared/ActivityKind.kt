package nl.zalvoto.spinebound.shared

/** A kind of thing that happened, as recorded in the activity log. */
enum class ActivityKind {
    /**
     * Every kind here belongs to exactly one ActivityGroup.
     */
    ADDED,
    STARTED,
    FINISHED,
    WISHED,
    LENT,
    BORROWED,
    RETURNED,
    ARCHIVED,
    IMPORTED,
    EDITED,
}
