/*
 * Sends the invite link to the sync service, turns any failure into a readable problem message,
 * publishes the result in joinedState, and calls finishJoin only when the server returned a member
 * for this device.
 */
package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import nl.zalvoto.spinebound.shared.Joined

/**
 * Join the shared household described by [link]; when the result names this device's member,
 * finish joining.
 */
internal suspend fun joinHousehold(
    app: SpineboundApp,
    link: InviteLink?,
    chosen: MutableState<String?>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    joinedState: MutableState<Joined?>,
    scope: CoroutineScope,
    close: () -> Unit,
    invite: MutableState<InviteLink?>,
    name: MutableState<String?>,
) {
    // A null link throws at the !! and, like any other failure, becomes a problem message and a
    // null result.
    val joined = try {
        app.sync.join(link!!).also { result ->
            // No existing members to pick from.
            if (result.members.isEmpty()) chosen.value = "new"
        }
    } catch (failure: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as an error.
        throw failure
    } catch (failure: Exception) {
        problem.value = describe(failure)
        null
    } finally {
        // busy is cleared on success, failure and cancellation alike.
        busy.value = false
    }
    joinedState.value = joined
    val memberId = joined?.memberId
    // When memberId is null, joinedState is still set but the join is not finished here.
    if (joined != null && memberId != null) {
        finishJoin(scope, busy, problem, app, close, invite, name, joined, memberId)
    }
}
