package nl.zalvoto.spinebound.shared

/**
 * The activity tabs. STARTED and FINISHED share the READING tab, and each
 * group lists the [ActivityKind]s it covers.
 */
enum class ActivityGroup(val kinds: Set<ActivityKind>) {
    /**
     * IMPORTED shares the ADDED tab with manually added works.
     */
    ADDED(setOf(ActivityKind.ADDED, ActivityKind.IMPORTED)),
    READING(setOf(ActivityKind.STARTED, ActivityKind.FINISHED)),
    WISHLIST(setOf(ActivityKind.WISHED)),
    /**
     * Lending, borrowing and returns are listed together on one tab.
     */
    LOANS(setOf(ActivityKind.LENT, ActivityKind.BORROWED, ActivityKind.RETURNED)),
    ARCHIVE(setOf(ActivityKind.ARCHIVED)),
    EDITS(setOf(ActivityKind.EDITED)),
}
