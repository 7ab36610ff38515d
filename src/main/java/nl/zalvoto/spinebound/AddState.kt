package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Work

/** The states of the add-book flow. */
sealed interface AddState {
    /**
     * Entry() with no argument carries no message.
     */
    data class Entry(val message: String? = null) : AddState
    data class Looking(val isbn: Isbn) : AddState
    data class Confirm(val book: BookData, val note: String? = null) : AddState
    /** Online data found for a book that goes with an existing work. */
    data class Link(val work: Work, val online: BookData, val note: String? = null) : AddState
    /** The book is to be entered by hand. */
    data class Manual(val book: BookData, val note: String? = null) : AddState
    /**
     * Holds the earlier wish's id, not a copy id.
     */
    data class WishedBefore(val wishId: String) : AddState
    /**
     * Keeps the ISBN next to the existing copy's id.
     */
    data class Duplicate(val copyId: String, val isbn: Isbn) : AddState
    data object Wished : AddState
}
