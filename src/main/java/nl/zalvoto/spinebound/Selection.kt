package nl.zalvoto.spinebound

/**
 * Selection state a screen hands to a shelf page: whether selection is [active], the selected [ids], and the
 * callbacks to toggle an id or start selecting from one.
 */
class Selection(val active: Boolean, val ids: Set<String>, val onToggle: (String) -> Unit, val onStart: (String) -> Unit)
