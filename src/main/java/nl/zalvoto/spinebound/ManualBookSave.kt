package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.AddResult
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.Isbn

/** Files the book entered by hand as borrowed; [typedBook] builds it from the form's fields. */
internal suspend fun manualBookSave(
    app: SpineboundApp,
    draft: ManualDraft,
    owners: MutableState<Set<String>>,
    typedBook: suspend () -> BookData,
    loan: BorrowDraft,
    today: Long,
    onSaved: (AddResult, Isbn?) -> Unit,
) {
    val library = app.library
    val checked = typedBook()
    // One today value feeds both the borrow day and the due date, so both come from one reading.
    val result = library.borrow(checked, owners.value, loan.person, today, loan.dueOn(today))
    onSaved(result, Isbn.parse(draft.isbn))
}
