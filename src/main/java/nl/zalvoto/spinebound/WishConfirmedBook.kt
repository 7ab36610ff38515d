/*
 * Applies the edited title and authors to the confirmed book, adds it to the wishlist for the
 * selected owners, and hands the library's result to the callback.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.WishResult

/** Save the confirmed book onto the wishlist, then report the result. */
suspend fun wishConfirmedBook(
    state: AddState.Confirm,
    onWished: (WishResult) -> Unit,
    app: SpineboundApp,
    titleState: MutableState<String>,
    authorState: MutableState<String>,
    ownersState: MutableState<Set<String>>,
    formatState: MutableState<BookFormat>,
    formats: Boolean,
) {
    val book = state.book
    // Authors are split on commas and trimmed, and blank entries are dropped, so "Ann Lee, , Bo
    // Ek" gives two authors.
    val data = book.copy(
        title = titleState.value,
        authors = authorState.value
            .split(",").map { it.trim() }.filter { it.isNotEmpty() },
    )
    // The format is sent only when formats are enabled; otherwise it is null.
    val result = app.library.wish(
        book = data,
        wantedBy = ownersState.value,
        format = formatState.value.takeIf { formats },
    )
    onWished(result)
}
