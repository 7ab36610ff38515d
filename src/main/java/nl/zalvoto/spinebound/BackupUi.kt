/*
 * Compose screens for the settings backup card, the restore confirmation and the "Start fresh"
 * wipe. Backing up asks the system for a new document and streams the library into it with
 * app.backup.export. A restore pick is stored in app.backup.incoming, and RestoreHost watches that
 * value: it stages the file, shows its counts, and then either commits and restarts the process or
 * discards it and clears incoming. Start fresh collects the user's choices in a dialog, may export
 * a backup first, and then calls wipeAndRestart, which runs clearAndResync or a local wipe before
 * the same restart.
 */
package nl.zalvoto.spinebound

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.BackupCounts

/**
 * The confirm button compares the trimmed field to this word exactly, so "delete" in lowercase
 * keeps the button disabled.
 */
private const val CONFIRM_WORD = "DELETE"

/** Opens the system file picker for a backup file; a pick lands in [Backup.incoming]. */
@Composable
fun rememberRestorePicker(app: SpineboundApp): () -> Unit {
    // The launcher hands back null when the user leaves the picker, and incoming then keeps its
    // value; a real pick sets incoming, which makes RestoreHost show its dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) app.backup.incoming.value = uri
    }
    return {
        // The filter accepts files typed as zip and files typed as generic binary data.
        picker.launch(arrayOf("application/zip", "application/octet-stream"))
    }
}

/** The Settings "Backup" card: one action writes the whole library, another opens the restore flow. */
@Composable
fun BackupPanel(app: SpineboundApp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null status hides the message line; failed only picks its colour.
    var status by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    val openPicker = rememberRestorePicker(app)

    // The launcher is started with the name from Backup.fileName(). A null uri means the save was
    // cancelled, and status stays as it was.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        status = "Backing up…"
        failed = false
        scope.launch {
            try {
                // openOutputStream can return null, and the elvis turns that into an exception
                // caught below. use closes the stream even when export throws. Export returns the
                // counts that summary formats.
                val written = context.contentResolver.openOutputStream(uri)?.use { app.backup.export(it) }
                    ?: error("Couldn't open the file.")
                status = "Backed up ${summary(written)}."
            } catch (e: Exception) {
                failed = true
                status = "Backup failed (${e.message})."
            }
        }
    }

    Panel(spacing = 12.dp) {
        Text("Backup", style = MaterialTheme.typography.titleMedium)
        Text(
            "One file with every book, copy, reading, note, reader and your own cover photos. " +
                "Restore it here or on another phone. Your Hardcover token is not in it; enter " +
                "it again after a restore.",
            color = Night.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        ActionRow {
            PillOutlinedButton("Back up", Modifier.weight(1f)) {
                saver.launch(Backup.fileName())
            }
            PillOutlinedButton("Restore…", Modifier.weight(1f)) { openPicker() }
        }
        status?.let {
            Text(
                it,
                color = if (failed) Night.error else Night.sage,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * The restore confirmation. Shown while a backup file is held in [Backup.incoming].
 * Destructive, so it spells out what vanishes and leaves one door open: Cancel.
 */
@Composable
fun RestoreHost(app: SpineboundApp) {
    // Returns early while nothing is held, so the dialog exists only while incoming is non-null.
    val uri = app.backup.incoming.collectAsState().value ?: return
    // The cast fails unless this is composed inside an Activity; restartApp needs the Activity.
    val activity = LocalContext.current as Activity
    // Keyed on the picked file, so a new pick starts over.
    val staged = remember(uri) { mutableStateOf<StagedRestore?>(null) }
    val problem = remember(uri) { mutableStateOf<String?>(null) }
    // Discard releases whatever backup has staged and nulls incoming, which removes the dialog on
    // the next composition through the early return.
    val discard = {
        app.backup.discard()
        app.backup.incoming.value = null
    }

    // Keyed on uri, so a new pick cancels a stage still running and starts again. Cancellation is
    // rethrown so it is never shown as a problem.
    LaunchedEffect(uri) {
        try {
            staged.value = app.backup.stage(uri)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception carries none.
            problem.value = e.message ?: "Couldn't read that file."
        }
    }

    AlertDialog(
        onDismissRequest = discard,
        title = { Text("Restore this backup?") },
        text = {
            val restore = staged.value
            when {
                // An error wins over staged data, so a failed stage never shows counts.
                problem.value != null -> Text(problem.value!!, color = Night.error)
                restore == null -> Text("Reading the backup…")
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Replacing 'T' with a space and dropping a trailing 'Z' turns an ISO-style
                    // timestamp into a date and a time, followed by the word UTC.
                    Text(
                        "Made ${restore.manifest.createdAt.replace('T', ' ').removeSuffix("Z")} " +
                            "UTC by Spinebound ${restore.manifest.appVersion}.",
                        color = Night.secondary,
                    )
                    Count("Books", restore.counts.works)
                    Count("Copies", restore.counts.copies)
                    Count("Readings", restore.counts.readings)
                    Count("Notes", restore.counts.notes)
                    Count("Readers", restore.counts.members)
                    Count("Cover photos", restore.counts.covers)
                    // leavesHousehold adds its sentence only while sync is connected; otherwise it
                    // adds an empty string.
                    Text(
                        "This replaces the whole library on this phone. Books, readings and notes " +
                            "that are only here now are lost. ${leavesHousehold(app)}" +
                            "Spinebound restarts afterwards.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Night.text,
                    )
                }
            }
        },
        confirmButton = {
            if (staged.value != null) {
                // The confirm button exists only once staging succeeded, so commit always follows
                // a successful stage. restartApp ends the process, so nothing after it runs.
                TextButton(onClick = {
                    app.backup.commit()
                    restartApp(activity)
                }) { Text("Replace everything") }
            }
        },
        dismissButton = {
            TextButton(onClick = discard) { Text("Cancel") }
        },
        containerColor = Night.dusk,
    )
}

/**
 * Row with the label taking the spare width and the number at the right edge.
 */
@Composable
private fun Count(label: String, count: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Night.secondary)
        Text(count.toString(), color = Night.text)
    }
}

/**
 * With counts of 3 works, 4 copies, 2 readings, 0 notes, 1 member and 0 covers this yields "3
 * books, 4 copies, 2 readings, 0 notes, 1 readers, 0 cover photos"; the number is not matched to
 * singular or plural.
 */
internal fun summary(c: BackupCounts): String =
    "${c.works} books, ${c.copies} copies, ${c.readings} readings, ${c.notes} notes, " +
        "${c.members} readers, ${c.covers} cover photos"

/** Relaunches the app and ends the process. */
private fun restartApp(activity: Activity): Nothing {
    // The !! throws if the package has no launch activity.
    val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
    // makeRestartActivityTask builds an intent that clears the existing task and starts the launch
    // activity at its root.
    activity.startActivity(Intent.makeRestartActivityTask(launch.component))
    // Ending the process throws away every object held in memory from before the restore or wipe.
    // The error after it only satisfies the Nothing return type.
    Runtime.getRuntime().exit(0)
    error("unreachable")
}

/** The extra warning for a connected phone: a restore takes it out of the shared library. */
@Composable
private fun leavesHousehold(app: SpineboundApp): String {
    // Collected as state, so the warning appears or disappears when the connection changes while
    // the dialog is open.
    val status by app.sync.status.collectAsState()
    return if (status.connected) "This phone also leaves the shared library; the others keep " +
        "theirs. " else ""
}

/**
 * Settings → Backup → "Start fresh": empties the library on this phone so it can be
 * re-imported from scratch. Destructive, so it offers a backup first and requires a typed
 * confirmation. With sync connected the dialog asks which of two outcomes is meant:
 *
 *  - "Keep this phone in the household" clears this phone and loads the shared library again.
 *  - "Leave the household too" leaves this phone empty and on its own; the others keep theirs.
 *
 * Without sync the wipe is local.
 */
@Composable
fun StartFreshPanel(app: SpineboundApp) {
    val activity = LocalContext.current as Activity
    val scope = rememberCoroutineScope()
    val status by app.sync.status.collectAsState()
    val connected = status.connected
    var showDialog by remember { mutableStateOf(false) }
    var backupFirst by remember { mutableStateOf(true) }
    // The state holders themselves are handed to wipeAndRestart, which reads leave and withReaders
    // when its coroutine runs and writes busy and problem back when it fails.
    val withReadersState = remember { mutableStateOf(false) }
    var withReaders by withReadersState
    // Only consulted while connected: whether this phone also leaves the household.
    val leaveState = remember { mutableStateOf(false) }
    var leave by leaveState
    var typedConfirm by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val problemState = remember { mutableStateOf<String?>(null) }
    var problem by problemState

    // Saves the backup first; on a successful write goes on into the wipe and restart.
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // busy is set only after a file was chosen, so cancelling the save picker leaves the
        // dialog usable.
        busy = true
        scope.launch {
            try {
                activity.contentResolver.openOutputStream(uri)?.use { app.backup.export(it) }
                    ?: error("Couldn't open the file.")
                // The wipe starts only after export returned without throwing; any failure before
                // this point leaves the library untouched, as the message says.
                wipeAndRestart(scope, connected, app, activity, leaveState, withReadersState, busyState, problemState)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                busy = false
                problem = "Saving the backup didn't work (${e.message}); nothing was wiped."
            }
        }
    }

    Panel(spacing = 12.dp) {
        Text("Start fresh", style = MaterialTheme.typography.titleMedium)
        Text(
            "Empties the whole library so you can import again from scratch. " +
                "It offers a backup first.",
            color = Night.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each time the dialog opens its choices go back to the defaults: backup on, readers kept,
        // phone staying in the household, empty confirmation.
        PillOutlinedButton("Start fresh…", Modifier.fillMaxWidth()) {
            showDialog = true
            typedConfirm = ""
            problem = null
            backupFirst = true
            withReaders = false
            leave = false
        }
    }

    // The panel above is always shown; the dialog is composed only while showDialog is true.
    if (!showDialog) return

    AlertDialog(
        onDismissRequest = { if (!busy) showDialog = false },
        title = { Text("Wipe this phone's whole library?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "This removes every book, copy, reading, note, wishlist entry, series, " +
                        "genre, tag, shelf, loan and archived copy, your cover photos and the " +
                        "import state on this phone. Your Hardcover token and the app settings " +
                        "stay.",
                    color = Night.text,
                )
                if (connected) {
                    // While connected the dialog asks whether this phone stays in the household.
                    ReaderChoice(
                        label = "Keep this phone in the household: clear this phone and load " +
                            "the shared library again",
                        selected = !leave,
                        enabled = !busy,
                    ) { leave = false }
                    ReaderChoice(
                        label = "Leave the household too: this phone ends up empty and on its " +
                            "own; the others keep theirs",
                        selected = leave,
                        enabled = !busy,
                    ) { leave = true }
                }
                CheckRow("Back up first (recommended)", backupFirst, !busy) { backupFirst = it }
                // Readers can only be removed when this phone ends up on its own.
                if (!connected || leave) {
                    CheckRow("Also remove readers", withReaders, !busy) { withReaders = it }
                }
                OutlinedTextField(
                    value = typedConfirm,
                    onValueChange = { typedConfirm = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Type $CONFIRM_WORD to confirm") },
                    singleLine = true,
                )
                if (busy) Text("Working…", color = Night.sage)
                problem?.let { Text(it, color = Night.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && typedConfirm.trim() == CONFIRM_WORD,
                onClick = {
                    problem = null
                    if (backupFirst) {
                        // In this case the wipe waits for the saver callback above and runs only
                        // after the backup is written.
                        saver.launch(Backup.fileName())
                    } else {
                        busy = true
                        // busy is set before the coroutine starts, so the controls disable at
                        // once.
                        wipeAndRestart(scope, connected, app, activity, leaveState, withReadersState, busyState, problemState)
                    }
                },
            ) {
                Text(
                    if (backupFirst) "Back up, then wipe" else "Wipe without backup",
                    color = Night.error,
                )
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = { showDialog = false }) { Text("Cancel") }
        },
        containerColor = Night.dusk,
    )
}

/** Connected and staying: clear this phone and load the shared library again; otherwise wipe locally. */
internal fun wipeAndRestart(
    scope: CoroutineScope,
    connected: Boolean,
    app: SpineboundApp,
    activity: Activity,
    leave: MutableState<Boolean>,
    withReaders: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // Runs in the panel's coroutine scope. On failure it clears busy so the dialog re-enables and
    // shows the error.
    scope.launch {
        try {
            // Connected with leave false takes the resync branch. Connected with leave true, or
            // not connected, does a local wipe that removes readers only if withReaders is set.
            if (connected && !leave.value) app.sync.clearAndResync()
            else app.backup.wipe(includeReaders = withReaders.value)
            // Restarts only after the clear or wipe returned without throwing.
            restartApp(activity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            busy.value = false
            problem.value = "Couldn't clear the library (${e.message})."
        }
    }
}

/**
 * A checkbox row where the whole row is the touch target and is announced as a checkbox.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange is null so the row's toggleable handles each tap once, and the checkbox
        // only draws the state.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(label, modifier = Modifier.padding(start = 8.dp), color = Night.text)
    }
}
