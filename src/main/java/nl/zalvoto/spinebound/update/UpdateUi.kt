/*
 * Renders the app-update interface entirely from the fields of an UpdateController and sends every
 * button press back to it as a method call. UpdateDialog appears only while the controller holds
 * an offer. It stacks UpdateStatus, which shows progress, install, permission or failure text for
 * the controller's state, above a scrollable changelog. UpdatePanel shows the last manual check
 * time, a check button and the check's result. Both route errors through FailureNote. While the
 * dialog is shown, a lifecycle observer forwards each resume event to the controller.
 */
package nl.zalvoto.spinebound.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.Instant
import java.time.ZoneId
import nl.zalvoto.spinebound.Night
import nl.zalvoto.spinebound.Panel
import nl.zalvoto.spinebound.PillOutlinedButton
import nl.zalvoto.spinebound.englishDate

/**
 * Shared UI: the popup shown when a newer version is offered, the Settings panel
 * ("Check for updates"), and failure notes. Pure Compose + [UpdateController]; no business
 * logic lives here.
 */

/** The popup. Appears whenever [UpdateController.offer] is set. */
@Composable
fun UpdateDialog(c: UpdateController) {
    // With no offer the function returns before the effect below is registered, so the resume
    // observer exists only while the dialog is on screen.
    val offer = c.offer ?: return
    val lifecycleOwner = LocalLifecycleOwner.current
    // Installer returns land on ON_RESUME; that's when a granted permission takes effect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) c.resumed()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Any non-null progress disables both buttons and blocks dismissal, so the dialog cannot be
    // closed mid-download.
    val progressing = c.progress != null

    // A tap outside or a back press only calls later() when nothing is in progress. Otherwise it
    // is ignored.
    AlertDialog(
        onDismissRequest = { if (!progressing) c.later() },
        title = { Text("Spinebound ${offer.versionName} is available") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The status block comes first so a running download or an error sits above the
                // changelog.
                UpdateStatus(c)
                // Changelog entries between the installed version and this offer.
                val changes = UpdateRules.entriesSince(offer, "0.5.7")
                // Capping the height at 260dp and scrolling inside keeps a long changelog from
                // pushing the buttons off the dialog.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    for (change in changes) {
                        // With version "0.6.0" and a blank date the heading is just "0.6.0". With
                        // a date it becomes the version, then " · ", then the date.
                        val heading = change.versionName +
                            if (change.date.isNotBlank()) " · ${change.date}" else ""
                        Text(heading, style = MaterialTheme.typography.labelMedium, color = Night.muted)
                        for (item in change.items) {
                            Text("• $item", style = MaterialTheme.typography.bodyMedium, color = Night.text)
                        }
                    }
                    // If the list is empty, this line stands in so the dialog never shows a bare
                    // title.
                    if (changes.isEmpty()) {
                        Text("A newer version is ready.", color = Night.text)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { c.update() }, enabled = !progressing) {
                Text("Update")
            }
        },
        dismissButton = {
            TextButton(onClick = { c.later() }, enabled = !progressing) { Text("Not now") }
        },
        containerColor = Night.dusk,
    )
}

@Composable
private fun UpdateStatus(controller: UpdateController) {
    // Reading state into a local lets the when branches smart-cast to Downloading and Failed.
    val state = controller.state
    // Idle draws nothing, not even the browser fallback button.
    if (state == UpdateState.Idle) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (state) {
            // Idle already returned above, so this branch does nothing.
            UpdateState.Idle -> Unit
            is UpdateState.Downloading -> {
                LinearProgressIndicator(
                    progress = { state.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                    color = Night.starlight,
                    trackColor = Night.outline,
                )
                Text("Downloading… ${state.percent}%", color = Night.text, style = MaterialTheme.typography.bodyMedium)
            }
            UpdateState.Installing -> {
                Text(
                    "Downloaded. Waiting for Android's installer… If nothing appears, use Download in browser.",
                    color = Night.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            UpdateState.NeedsPermission -> {
                Text(
                    "Android needs your permission to install apps from Spinebound. Turn on " +
                        "\"Allow from this source\" on the next screen and come back; the update " +
                        "continues by itself.",
                    color = Night.text,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = controller::openUnknownSources) { Text("Open that setting") }
            }
            is UpdateState.Failed -> {
                // Retrying a failed download calls update(), and the retry button is always
                // enabled here.
                FailureNote(state.failure, true, onRetry = controller::update)
            }
        }
        // The browser link appears in every non-idle state except Downloading, including
        // Installing and NeedsPermission.
        if (state !is UpdateState.Downloading) {
            TextButton(onClick = controller::openInBrowser) { Text("Download in browser instead") }
        }
    }
}

/**
 * "Check for updates" panel: the installed version, the last time anything was checked,
 * a check button and its result.
 */
@Composable
fun UpdatePanel(c: UpdateController) {
    val context = LocalContext.current
    Panel(padding = 12.dp) {
        Text(
            "Spinebound 0.5.7",
            style = MaterialTheme.typography.titleMedium,
        )
        // A lastCheck of zero or less means no check has happened. Otherwise the epoch millis are
        // shown in the device's time zone using englishDate with this pattern.
        Text(
            if (c.lastCheck > 0L)
                "Last checked " +
                    Instant.ofEpochMilli(c.lastCheck)
                        .atZone(ZoneId.systemDefault())
                        .format(englishDate("d MMM yyyy HH:mm"))
            else
                "Never checked for updates",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted,
        )
        // Both the label and enabled follow c.checking, so a second check cannot start while one
        // is running.
        PillOutlinedButton(
            if (c.checking) "Checking…" else "Check for updates",
            modifier = Modifier.fillMaxWidth(),
            enabled = !c.checking,
            onClick = { c.check(true) },
        )
        c.message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Night.muted)
        }
        // Retry is disabled while checking, but the failure stays visible until the controller
        // clears it.
        c.checkFailure?.let { failure ->
            FailureNote(failure, !c.checking) {
                c.check(true)
            }
        }
    }
}

/** A failure, always in words, always with the raw detail one tap away. */
@Composable
private fun FailureNote(failure: UpdateFailure, enabled: Boolean, onRetry: () -> Unit) {
    // The details toggle is remembered per note and resets to hidden when the note leaves
    // composition.
    var detail by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(failure.message, color = Night.error, style = MaterialTheme.typography.bodyMedium)
        Row {
            // enabled gates only retry. The details toggle always works.
            TextButton(onClick = onRetry, enabled = enabled) { Text("Try again") }
            TextButton(onClick = { detail = !detail }) {
                Text(if (detail) "Hide details" else "Details", color = Night.muted)
            }
        }
        if (detail) {
            Text(
                failure.detail,
                color = Night.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
