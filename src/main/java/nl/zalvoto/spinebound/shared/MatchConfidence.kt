package nl.zalvoto.spinebound.shared

/** How sure a match is. */
enum class MatchConfidence { HIGH, MEDIUM, LOW, NONE }
