package nl.zalvoto.spinebound.shared

/** Result of adding a copy: a new copy, or a duplicate of an existing one. */
sealed interface AddResult {
    data class Added(val copyId: String) : AddResult
    /**
     * copyId names the existing copy, not a new one.
     */
    data class Duplicate(val copyId: String) : AddResult
}
