package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookFormat

/** Write the confirmed book to the library under the current owners, then report the result. */
suspend fun addConfirmedBook(
    state: AddState.Confirm,
    onSaved: (AddResult) -> Unit,
    app: SpineboundApp,
    titleState: MutableState<String>,
    authorState: MutableState<String>,
    ownersState: MutableState<Set<String>>,
    formatState: MutableState<BookFormat>,
    formats: Boolean,
    platformState: MutableState<String>,
) {
    val book = state.book
    // The edited title replaces the confirmed one. Authors are split from the comma field,
    // trimmed, with blanks dropped. " Ann, ,Bo " gives [Ann, Bo], and an empty field gives an
    // empty list.
    val data = book.copy(
        title = titleState.value,
        authors = authorState.value
            .split(",").map { it.trim() }.filter { it.isNotEmpty() },
    )
    // The format is only passed when formats are enabled; only digital formats carry a platform.
    val result = app.library.addBook(
        book = data,
        ownerIds = ownersState.value,
        format = formatState.value.takeIf { formats },
        platform = platformState.value.takeIf { formatState.value.isDigital },
    )
    // The result is reported whatever addBook returned. Callers branch on the AddResult.
    onSaved(result)
}
