package nl.zalvoto.spinebound.shared

/** What a Goodreads reading resolves to at one book. */
sealed interface GoodreadsAction {
    /** Readings to apply: earlier ones, an optional main one and an optional rating event. */
    data class Apply(
        val earlier: List<PlannedReading>,
        val main: PlannedReading? = null,
        val rate: ReadingEvent? = null,
    ) : GoodreadsAction

    /** The Goodreads reading conflicts with what is already known. */
    data class Conflict(
        val goodreads: PlannedReading,
    ) : GoodreadsAction

    /** Already recorded — nothing to add. */
    data object Already : GoodreadsAction
}
