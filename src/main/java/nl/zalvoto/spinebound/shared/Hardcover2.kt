package nl.zalvoto.spinebound.shared

/**
 * Predicate that returns false for every input, ignoring its argument and never suspending.
 */
internal val alwaysFalseCheck: suspend (String) -> Boolean = { false }
