package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.Joined
import nl.zalvoto.spinebound.shared.outsideUrl

/** What `chosen` holds when the one joining is someone new rather than an existing reader. */
private const val NEW_READER = "new"

/**
 * The join dialog, open while [HouseholdSync.joinRequest] holds something: an invite link that came in,
 * or "" from the first-run "Join a shared library". Enter an invite code or link (or scan its QR code),
 * join, then say who you are among the household's readers, or that you are someone new; finishing
 * replaces this phone's (empty) library with the shared one.
 */
@Composable
fun JoinHost(app: SpineboundApp) {
    // Remembered before the early return, so a launch outlives the dialog closing (an abandon, a finish).
    val scope = rememberCoroutineScope()
    val request by app.sync.joinRequest.collectAsState()
    val text = request ?: return
    val activity = LocalContext.current as MainActivity

    // Keyed on the request, so every invite that comes in starts the dialog afresh.
    val entry = remember(request) { mutableStateOf("") }
    val invite = remember(request) { mutableStateOf<InviteLink?>(null) }
    val problem = remember(request) { mutableStateOf<String?>(null) }
    val busy = remember(request) { mutableStateOf(false) }
    // Why this phone can't join now, if it can't.
    val blocked = remember(request) { mutableStateOf<String?>(null) }
    val joined = remember(request) { mutableStateOf<Joined?>(null) }
    val chosen = remember(request) { mutableStateOf<String?>(null) }
    val name = remember(request) { mutableStateOf<String?>(null) }
    val close = { app.sync.joinRequest.value = null }
    val onCancel = remember(request) { JoinHostCancel(close, joined, invite, scope, app) }

    LaunchedEffect(request) {
        accept(entry, invite, problem, text)
        blocked.value = app.sync.joinBlocked()
    }

    val claimed = joined.value
    AlertDialog(
        onDismissRequest = { if (!busy.value) onCancel() },
        containerColor = Night.dusk,
        confirmButton = {
            if (claimed == null) {
                TextButton(
                    onClick = {
                        busy.value = true
                        problem.value = null
                        scope.launch {
                            joinHousehold(app, invite.value, chosen, problem, busy, joined, scope, close, invite, name)
                        }
                    },
                    enabled = invite.value != null && !busy.value && blocked.value == null,
                    content = `ComposableSingletons$HouseholdUiKt`.joinNextLabel,
                )
            } else if (chosen.value == NEW_READER) {
                TextButton(
                    onClick = { finishJoin(scope, busy, problem, app, close, invite, name, claimed, NEW_READER) },
                    enabled = !name.value.isNullOrBlank() && !busy.value,
                    content = `ComposableSingletons$HouseholdUiKt`.joinLabel,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy.value, content = `ComposableSingletons$HouseholdUiKt`.leaveCancelLabel)
        },
        title = {
            Text(
                when {
                    claimed == null -> "Join a shared library"
                    chosen.value == NEW_READER -> "Who's reading on this phone?"
                    else -> "Which reader are you?"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when {
                    claimed == null -> {
                        Text(
                            "Type the invite code someone in the household gave you, paste their link, or scan its QR code.",
                            color = Night.text,
                        )
                        OutlinedTextField(
                            value = entry.value,
                            onValueChange = JoinHostAccept(entry, invite, problem),
                            label = `ComposableSingletons$HouseholdUiKt`.inviteCodeLabel,
                            enabled = !busy.value,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        TextButton(
                            onClick = { activity.scanQr(JoinHostAcceptAlternate(entry, invite, problem)) { problem.value = it } },
                            enabled = !busy.value,
                            content = `ComposableSingletons$HouseholdUiKt`.scanQrCodeLabel,
                        )
                    }
                    chosen.value == NEW_READER -> {
                        Text(
                            "This phone's library is replaced by the shared one. Your name marks the books you own and read.",
                            color = Night.text,
                        )
                        OutlinedTextField(
                            value = name.value.orEmpty(),
                            onValueChange = { name.value = it },
                            label = `ComposableSingletons$HouseholdUiKt`.yourNameLabel,
                            enabled = !busy.value,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    else -> {
                        Text(
                            "This phone's library is replaced by the shared one. Are you one of its readers?",
                            color = Night.text,
                        )
                        claimed.members.forEach { member ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(member.name, color = Night.text, modifier = Modifier.weight(1f))
                                TextButton(
                                    onClick = {
                                        chosen.value = member.id
                                        finishJoin(scope, busy, problem, app, close, invite, name, claimed, member.id)
                                    },
                                    enabled = !busy.value,
                                    content = `ComposableSingletons$HouseholdUiKt`.thatsMeLabel,
                                )
                            }
                        }
                        TextButton(
                            onClick = { chosen.value = NEW_READER },
                            enabled = !busy.value,
                            content = `ComposableSingletons$HouseholdUiKt`.someoneNewLabel,
                        )
                    }
                }
                (problem.value ?: blocked.value)?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodyMedium) }
            }
        },
    )
}

/** Takes [value], typed or scanned, as the invite: kept in [entry] and read into [invite]. */
private fun accept(
    entry: MutableState<String>,
    invite: MutableState<InviteLink?>,
    problem: MutableState<String?>,
    value: String,
) {
    entry.value = value
    // A typed code belongs to the app's own sync server; a link names its server itself.
    invite.value = InviteLink.parse(value, outsideUrl(HouseholdSync.DEFAULT_SYNC_SERVER))
    problem.value = null
}

/**
 * Backs out of the join and closes. An invite already claimed gives its device up on the server;
 * [scope] outlives the dialog, so that goes on after it closed.
 */
private fun cancel(
    close: () -> Unit,
    joined: MutableState<Joined?>,
    invite: MutableState<InviteLink?>,
    scope: CoroutineScope,
    app: SpineboundApp,
) {
    val claimed = joined.value
    val link = invite.value
    if (claimed != null && link != null) scope.launch { app.sync.abandon(link, claimed) }
    close()
}

/**
 * Finishes the join as [memberId], or as someone new called [name] when it is [NEW_READER]: this phone
 * takes the shared library and syncs from then on, and the dialog closes. A failure is shown in
 * [problem] and leaves the dialog open.
 */
internal fun finishJoin(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    app: SpineboundApp,
    close: () -> Unit,
    invite: MutableState<InviteLink?>,
    name: MutableState<String?>,
    joined: Joined,
    memberId: String,
) {
    busy.value = true
    problem.value = null
    scope.launch {
        try {
            // Someone new takes the first reader colour nobody in the household has yet.
            val color = readerColors.firstOrNull { c -> joined.members.none { it.color == c } } ?: readerColors.first()
            app.sync.finishJoin(invite.value!!, joined, memberId.takeIf { it != NEW_READER }, name.value?.trim(), color)
            close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem.value = describe(e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Callable that hands each entered value to accept with the captured state.
 */
private class JoinHostAccept(
  private val entry: MutableState<String>,
  private val invite: MutableState<InviteLink?>,
  private val problem: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(value: String) { accept(entry, invite, problem, value) }
}

/**
 * Forwards to accept with the same arguments as JoinHostAccept.
 */
private class JoinHostAcceptAlternate(
  private val entry: MutableState<String>,
  private val invite: MutableState<InviteLink?>,
  private val problem: MutableState<String?>,
) : (String) -> Unit {
  override fun invoke(value: String) { accept(entry, invite, problem, value) }
}

/**
 * Callable that forwards to cancel with the captured state and holds no state of its own.
 */
private class JoinHostCancel(
  private val close: () -> Unit,
  private val joined: MutableState<Joined?>,
  private val invite: MutableState<InviteLink?>,
  private val scope: CoroutineScope,
  private val app: SpineboundApp,
) : () -> Unit {
  override fun invoke() { cancel(close, joined, invite, scope, app) }
}
