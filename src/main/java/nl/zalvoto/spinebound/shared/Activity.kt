/*
 * Holds one activity-log entry: its kind, time, and optional member, work and detail.
 */
package nl.zalvoto.spinebound.shared

/**
 * Without explicit values, id comes from newId() and source is APP.
 */
data class Activity(
    val id: String = newId(),
    val at: Long,
    val kind: ActivityKind,
    val memberId: String? = null,
    val workId: String? = null,
    val detail: String? = null,
    val source: ActivitySource = ActivitySource.APP,
)
