package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.AddResult

/**
 * Record a new [draft] loan using the title/author/owners the user might have corrected on the
 * confirm step. Reports result via [onSaved].
 */
suspend fun borrowConfirmedBook(
    state: AddState.Confirm,
    onSaved: (AddResult) -> Unit,
    app: SpineboundApp,
    draft: BorrowDraft,
    titleState: MutableState<String>,
    authorState: MutableState<String>,
    ownersState: MutableState<Set<String>>,
) {
    val book = state.book
    // Title and authors come from the editable fields; every other field stays as in the confirmed
    // book. Authors are split on commas and trimmed, with blanks dropped: " Ann, ,Bo " gives [Ann,
    // Bo].
    val data = book.copy(
        title = titleState.value,
        authors = authorState.value
            .split(",").map { it.trim() }.filter { it.isNotEmpty() },
    )
    // Taken once so that the borrow date and the due date both count from the same day.
    val today = todayUtc()
    val request = app.library.borrow(
        book = data,
        holderIds = ownersState.value,
        person = draft.person,
        borrowedOn = today,
        dueOn = draft.dueOn(today),
    )
    onSaved(request)
}
