package nl.zalvoto.spinebound.shared

/** How picked owners are combined with a book's current owners. */
enum class OwnerChange {
    REPLACE,
    ADD,
    REMOVE,
    ;

    /** Owners after applying this change to a book's [current] ones. */
    fun apply(current: Set<String>, picked: Set<String>): Set<String> =
        when (this) {
            // REPLACE ignores current. REMOVE of an owner not held changes nothing.
            REPLACE -> picked
            ADD -> current + picked
            REMOVE -> current - picked
        }
}
