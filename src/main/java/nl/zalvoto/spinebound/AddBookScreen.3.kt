/*
 * Turns the add-book screen's Compose state holders into confirm actions. Small readers unwrap
 * each MutableState. submitBook builds the edited BookData and hands it, with the chosen member
 * ids, to a callback, and toggleMember flips one id in the selection. Three launchers each set the
 * saving flag and then run one confirm routine in a coroutine on the given scope; they differ only
 * in the routine called and the lending state passed.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Member

private fun titleOf(state: MutableState<String>): String = state.value

private fun authorsText(state: MutableState<String>): String = state.value

private fun selectedMemberIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun formatOf(state: MutableState<BookFormat>): BookFormat = state.value

private fun notesOf(state: MutableState<String>): String = state.value

private fun isSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Copies confirm.book with the typed title and authors, so its other fields stay as they were; the
 * input "Ann , ,Bob" gives the authors [Ann, Bob].
 */
private fun submitBook(
    onConfirmed: (BookData, Set<String>) -> Unit,
    confirm: AddState.Confirm,
    title: MutableState<String>,
    authorsInput: MutableState<String>,
    selectedMembers: MutableState<Set<String>>,
) {
    // Authors are entered as one comma-separated line; blank entries are dropped.
    val book = confirm.book.copy(
        title = titleOf(title),
        authors = authorsText(authorsInput).split(",").map { it.trim() }.filter { it.isNotEmpty() },
    )
    onConfirmed(book, selectedMemberIds(selectedMembers))
}

/**
 * Checked is the member's state before the toggle: true removes member.id and false adds it, and
 * as these are set operations, adding an id already present or removing an absent one leaves the
 * set unchanged.
 */
private fun toggleMember(
    checked: Boolean,
    member: Member,
    selectedMembers: MutableState<Set<String>>,
) {
    setSelectedMembers(
        selectedMembers,
        if (checked) selectedMemberIds(selectedMembers) - member.id else selectedMemberIds(selectedMembers) + member.id,
    )
}

private fun launchConfirmWithDraft(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    confirm: AddState.Confirm,
    onStateChange: (AddState) -> Unit,
    app: SpineboundApp,
    borrowDrafts: BorrowDraft,
    lendBook: MutableState<Boolean>,
    toBorrower: MutableState<String>,
    lendError: MutableState<Boolean>,
) {
    // The flag is set before the coroutine starts, so it is already true when this function
    // returns and before confirmBook11 runs.
    setSaving(confirming, true)
    scope.launch {
        confirmBook11(
            confirm,
            onStateChange,
            app,
            borrowDrafts,
            lendBook,
            toBorrower,
            lendError,
        )
    }
}

/**
 * Beside launchConfirmNoDraft's arguments it also passes lendError, and unlike
 * launchConfirmWithDraft it passes due-date state instead of borrowDrafts.
 */
private fun launchConfirmLending(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    confirm: AddState.Confirm,
    onStateChange: (AddState) -> Unit,
    app: SpineboundApp,
    lendBook: MutableState<Boolean>,
    toBorrower: MutableState<String>,
    lendDue: MutableState<String?>,
    schoolYearDueDays: MutableState<Long>,
    dueBySchoolYear: Boolean,
    lendError: MutableState<Boolean>,
) {
    setSaving(confirming, true)
    scope.launch {
        confirmBook13(
            confirm,
            onStateChange,
            app,
            lendBook,
            toBorrower,
            lendDue,
            schoolYearDueDays,
            dueBySchoolYear,
            lendError,
        )
    }
}

private fun launchConfirmNoDraft(
    scope: CoroutineScope,
    confirming: MutableState<Boolean>,
    confirm: AddState.Confirm,
    onStateChange: (AddState) -> Unit,
    app: SpineboundApp,
    lendBook: MutableState<Boolean>,
    toBorrower: MutableState<String>,
    lendDue: MutableState<String?>,
    schoolYearDueDays: MutableState<Long>,
    dueBySchoolYear: Boolean,
) {
    setSaving(confirming, true)
    scope.launch {
        confirmBook14(
            confirm,
            onStateChange,
            app,
            lendBook,
            toBorrower,
            lendDue,
            schoolYearDueDays,
            dueBySchoolYear,
        )
    }
}
