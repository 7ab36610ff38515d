package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * Which categories a "clear library" should delete — everything left OFF is
 * kept. Wishlists are the one category that defaults off.
 */
@Serializable
data class ClearSelection(
    val series: Boolean = true,
    val readings: Boolean = true,
    val notes: Boolean = true,
    val tags: Boolean = true,
    val activity: Boolean = true,
    val shelves: Boolean = true,
    val wishlists: Boolean = false,
) {
    /** Plain-language summary of what this clear will and won't touch. */
    fun describe(): String {
        // Both lists walk the categories in the same order, so a new flag must be added to each.
        val kept = buildList {
            if (!series) add("series & box sets")
            if (!readings) add("reading history")
            if (!notes) add("notes")
            if (!tags) add("tags & lists")
            if (!activity) add("activity")
            if (!shelves) add("shelves")
            if (!wishlists) add("wishlists")
        }
        // Empty when every flag is on, so no trailing "; kept" appears.
        val keptClause = if (kept.isEmpty()) "" else "; kept ${kept.joinToString(", ")}"
        // Books, copies and loans have no flag and are always reported cleared. Defaults give "…,
        // activity, shelves; kept wishlists".
        return "cleared books, copies, loans" + buildList {
            if (series) add("series & box sets")
            if (readings) add("reading history")
            if (notes) add("notes")
            if (tags) add("tags & lists")
            if (activity) add("activity")
            if (shelves) add("shelves")
            if (wishlists) add("wishlists")
        }.joinToString("") { ", $it" } + keptClause
    }
}
