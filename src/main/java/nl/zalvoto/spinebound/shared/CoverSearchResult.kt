package nl.zalvoto.spinebound.shared

/** All candidates gathered across sources, plus how each source fared. */
data class CoverSearchResult(
    val candidates: List<CoverCandidate>,
    /** Sources that failed, with a reason. */
    val failed: Map<CoverSource, String> = emptyMap(),
    /** Sources that were not available for this search. */
    val unavailable: Set<CoverSource> = emptySet(),
)
