/*
 * Small helpers read and write Compose MutableState values, and three submit handlers share one
 * pattern. Each handler sets its busy flag synchronously, then launches the matching suspend
 * submit routine in the caller's CoroutineScope, passing along the state holders that routine
 * fills in. The handlers differ only in which routine they start and which inputs they forward.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BookData
import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Member

internal fun readMemberIds(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readText7(state: MutableState<String>): String = state.value

internal fun readText10(state: MutableState<String>): String = state.value

internal fun readText16(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The checked argument is the member's current state, so the click inverts it: with ids {a, b}, a
 * checked member a yields {b}, while an unchecked member c yields {a, b, c}.
 */
private fun toggleMember(checked: Boolean, member: Member, s: MutableState<Set<String>>) =
    writeMemberIds(
        s,
        if (checked) readMemberIds(s) - member.id else readMemberIds(s) + member.id,
    )

private fun onSubmitFirst(
    scope: CoroutineScope,
    workInFlight: MutableState<Boolean>,
    onSaved: suspend (BookData) -> Unit,
    app: SpineboundApp,
    borrowDraft: BorrowDraft,
    draft: ManualDraft,
    assignedId: MutableState<String?>,
    createError: MutableState<String?>,
) {
    // The flag is raised before launch, so it is already true on the next recomposition, before
    // the coroutine starts.
    writeFlag(workInFlight, true)
    // The date is read at click time rather than inside the coroutine, so a delayed start cannot
    // shift it.
    val today = todayUtc()
    scope.launch {
        submitFirst(onSaved, app, borrowDraft, today, draft, assignedId, createError)
    }
}

private fun onSubmitSecond(
    scope: CoroutineScope,
    listState: MutableState<Boolean>,
    onSaved: suspend (BookData) -> Unit,
    app: SpineboundApp,
    typed: ManualDraft,
    assignedId: MutableState<String?>,
    createError: MutableState<String?>,
    threadsLive: MutableState<Boolean>,
    dedupSharedRef: MutableState<String?>,
    acceptedLoan: MutableState<AcceptedLoan?>,
    overrideFormat: BookFormat?,
) {
    writeFlag(listState, true)
    scope.launch {
        submitSecond(onSaved, app, typed, assignedId, createError, threadsLive, dedupSharedRef, acceptedLoan,
            overrideFormat)
    }
}

private fun onSubmitThird(
    scope: CoroutineScope,
    ownState: MutableState<Boolean>,
    onSaved: suspend (BookData) -> Unit,
    app: SpineboundApp,
    typed: ManualDraft,
    createError: MutableState<String?>,
    threadsLive: MutableState<Boolean>,
) {
    writeFlag(ownState, true)
    scope.launch { submitThird(onSaved, app, typed, createError, threadsLive) }
}
