package nl.zalvoto.spinebound.shared

/** One log entry, with its work and person resolved for display. */
data class ActivityItem(
    val activity: Activity,
    val work: Work?,
    val member: Member?,
)
