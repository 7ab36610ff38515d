package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.WishResult

/** Puts the book entered by hand on the wish list; [typedBook] builds it from the form's fields. */
internal suspend fun manualBookWish(
    app: SpineboundApp,
    draft: ManualDraft,
    owners: MutableState<Set<String>>,
    typedBook: suspend () -> BookData,
    onWished: (WishResult, Isbn?) -> Unit,
) {
    val library = app.library
    val checked = typedBook()
    // Read after typedBook finishes, so owner edits made meanwhile count.
    val result = library.wish(checked, owners.value)
    // The ISBN is parsed from the draft text, not from the built book.
    onWished(result, Isbn.parse(draft.isbn))
}
