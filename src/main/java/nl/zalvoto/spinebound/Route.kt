package nl.zalvoto.spinebound

import java.io.Serializable

/**
 * Every route must stay Serializable, so each property added here needs a serializable type;
 * otherwise writing the route fails at runtime.
 */
sealed interface Route : Serializable {
    /**
     * Serializable data objects resolve back to their single instance when read, so equality
     * checks and when branches still match after a restore.
     */
    data object Shelf : Route
    data object Books : Route
    data object Browse : Route
    data object Wishlist : Route
    data object Search : Route
    /**
     * Data class routes compare by their values, so two Book routes for the same copyId are equal.
     */
    data class Book(val copyId: String) : Route
    data class Work(val workId: String) : Route
    data class BookLabels(val workId: String) : Route
    data object Scan : Route
    data class ShelfOpen(val shelfId: String?) : Route
    data object Shelves : Route
    data object Stats : Route

    data object Activity : Route
    data object Loans : Route
    data object Settings : Route
    data object Readers : Route
    data class Lend(val copyId: String) : Route
    data class Collection(val collectionId: String) : Route
    data class Tag(val tagId: String) : Route

    /** Books of one genre. */
    data class Genre(val genre: String) : Route

    /** A named series. */
    data class Series(val seriesId: String) : Route

    /**
     * @param query   prefilled search text.
     */
    data class Find(
        val query: String,
        val sourceUrl: String? = null,
    ) : Route

    /** Adding a book, by ISBN or entered by hand. */
    data class Add(
        val isbn: String? = null,
        val error: String? = null,
        val borrowing: Boolean = false,
        val manual: Boolean = false,
    ) : Route

    /** One found book, passed as JSON. */
    data class Online(val bookJson: String) : Route

    /** A set of books passed as JSON, with an optional copy and its owners. */
    data class BoxSet(val bookJson: String, val copyId: String? = null, val owners: Set<String> = emptySet()) : Route

    /** One box, by its id. */
    data class Box(val boxId: String) : Route

    data object Import : Route

    /** Text received from a share. */
    data class Shared(val text: String) : Route

    /** Edit a work, optionally one specific copy of it. */
    data class EditBook(
        val workId: String,
        val copyId: String? = null,
    ) : Route

    data object Archive : Route
}
