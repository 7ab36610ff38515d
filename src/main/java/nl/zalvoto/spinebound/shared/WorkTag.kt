package nl.zalvoto.spinebound.shared

/** A tag on a work, tagged with its [source] ([LabelSource]). */
data class WorkTag(val workId: String, val tagId: String, val source: LabelSource)
