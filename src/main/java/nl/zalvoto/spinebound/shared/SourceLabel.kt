package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/** One source's label, with its weight. */
@Serializable
data class SourceLabel(val source: LabelSource, val label: String, val weight: Int = 1)
