package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Isbn

/** Save the typed [manual] book under the current owners, then report the result and the parsed ISBN. */
internal suspend fun saveManualBook(
    onSaved: (AddResult, Isbn?) -> Unit,
    app: SpineboundApp,
    manual: ManualDraft,
    formatState: MutableState<BookFormat?>,
    ownersState: MutableState<Set<String>>,
    shelfIdState: MutableState<String?>,
    notesState: MutableState<String>,
    platformState: MutableState<String>,
    shownFormat: BookFormat,
) {
    // Format is passed here without checking a formats setting. Shelf id and notes are sent only
    // on this manual path.
    val result = app.library.addBook(
        book = typedBook(manual, app, formatState),
        ownerIds = ownersState.value,
        shelfId = shelfIdState.value,
        notes = notesState.value.ifBlank { null },
        format = formatState.value,
        // Only a digital format carries a platform.
        platform = platformState.value.takeIf { shownFormat.isDigital },
    )
    // The ISBN is parsed from the raw typed text. onSaved accepts a null Isbn, so the save result
    // is reported either way.
    onSaved(result, Isbn.parse(manual.isbn))
}
