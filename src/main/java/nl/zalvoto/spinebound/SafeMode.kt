/*
 * Compose UI for two ways the app pauses syncing: a full-screen recovery view after a crash, and a
 * dialog shown when the sync status says this version must update. Both read the same
 * UpdateController from app.updates and start the same check call from their update button. A
 * private helper shows the controller's message and failure text beneath each. The UI recomposes
 * from controller fields and the sync status flow, so no state is passed between the two
 * composables.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.zalvoto.spinebound.update.UpdateController
import nl.zalvoto.spinebound.update.UpdateFailure

/**
 * The screen shown after Spinebound crashed on the last start. It lets the person get the
 * latest version first, or retry syncing.
 */
@Composable
fun SafeModeScreen(app: SpineboundApp) {
    val updates = app.updates
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Spinebound crashed on the last start",
            color = Night.text,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            "Your books are safe on this phone; nothing was deleted. Automatic syncing is paused for now. A newer version usually fixes this, so update first. Or try syncing again.",
            color = Night.muted,
            style = MaterialTheme.typography.bodyLarge,
        )
        // True while a check runs or while progress is non-null. Both buttons are disabled then,
        // so neither a second check nor leaving safe mode can start during an update.
        val working = updates.checking || updates.progress != null
        // The label reads "Checking…" only while checking. When progress is set but checking is
        // false, the button still reads "Update now" but stays disabled.
        PillButton(
            if (updates.checking) "Checking…" else "Update now",
            Modifier.fillMaxWidth(),
            !working,
        ) { updates.check(true, true) }
        // Uses the same enabled rule as the update button. Tapping it calls app.leaveSafeMode.
        PillOutlinedButton(
            "Try syncing again",
            Modifier.fillMaxWidth(),
            !working,
        ) { app.leaveSafeMode() }
        // Placed after both buttons, so any result text appears under them. It renders nothing
        // when the controller has no message and no failure.
        UpdateCheckResult(updates)
    }
}

/**
 * Shown when the sync status reports that this version needs an update; syncing is paused.
 * Once dismissed it stays hidden.
 */
@Composable
fun UpdateRequiredDialog(app: SpineboundApp) {
    // collectAsState subscribes to the status flow, so the dialog appears or disappears as
    // updateRequired changes.
    val status by app.sync.status.collectAsState()
    // rememberSaveable keeps the flag through activity recreation. Nothing here sets it back to
    // false.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    val updates = app.updates
    // Stand down while the normal update dialog is on screen (no stacking).
    if (!status.updateRequired || dismissed || updates.offer != null) return
    // A back press, an outside tap and the Later button all set the same flag.
    AlertDialog(
        onDismissRequest = { dismissed = true },
        confirmButton = {
            TextButton(onClick = { updates.check(true, true) }, enabled = !updates.checking) {
                // This button is disabled only while checking; unlike the safe mode screen, it
                // does not look at progress.
                Text(if (updates.checking) "Checking…" else "Update now", color = Night.starlight)
            }
        },
        dismissButton = {
            TextButton(onClick = { dismissed = true }) {
                Text("Later", color = Night.muted)
            }
        },
        title = { Text("Update required to keep syncing") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "This version of Spinebound is too old for the shared library, so syncing is paused. Update to keep syncing; your books stay on this phone.",
                    color = Night.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Uses the same helper as the safe mode screen, so check results show inside the
                // dialog body.
                UpdateCheckResult(updates)
            }
        },
        containerColor = Night.dusk,
    )
}

/** The controller's message line and any check failure line. */
@Composable
private fun UpdateCheckResult(controller: UpdateController) {
    // Each line is drawn only when its value is non-null.
    controller.message?.let {
        Text(it, color = Night.muted, style = MaterialTheme.typography.bodyMedium)
    }
    controller.checkFailure?.let {
        // The failure's message text is shown in the error colour to set it apart from the plain
        // message.
        Text(it.message, color = Night.error, style = MaterialTheme.typography.bodyMedium)
    }
}
