/*
 * Offers a button that asks Hardcover for series hints on the given works, shows the proposed
 * changes in a dialog, and applies them only when the user confirms. The button runs the preview
 * in the composition's coroutine scope and stores the result in preview state. A non-null preview
 * is what makes the dialog appear, and every way out of the dialog sets it back to null.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.SeriesChange
import nl.zalvoto.spinebound.shared.SeriesHint
import nl.zalvoto.spinebound.shared.SeriesPreview

// Whole-number positions are shown without a decimal part, e.g. "Name #3, 7 volumes".
private fun shown(hint: SeriesHint): String {
    val position = hint.position?.let {
        // The remainder test keeps fractional positions as they are: 3.0 shows as "#3" but 2.5
        // stays "#2.5".
        val number = if (it % 1.0 == 0.0) it.toInt().toString() else it.toString()
        " #$number"
    }.orEmpty()
    // A null position or volume count adds nothing, because orEmpty turns the null result of let
    // into an empty string.
    val volumes = hint.totalVolumes?.let { ", $it volumes" }.orEmpty()
    return "${hint.name}$position$volumes"
}

/**
 * Each change becomes one line: its title, an arrow, then every hint joined with " · ", e.g.
 * "Title → Name #1 · Other, 4 volumes".
 */
fun shown(change: SeriesChange): String =
    "${change.title} → ${change.hints.joinToString(" · ") { shown(it) }}"

// Only shown while a Hardcover token is connected and not rejected.
@Composable
fun UpdateSeriesFromHardcover(
    app: SpineboundApp,
    workIds: List<String>,
    modifier: Modifier = Modifier,
) {
    val hc = app.hardcoverToken.status.collectAsState().value
    // Returning before the remember calls below drops their state, so busy and preview start
    // afresh after a reconnect.
    if (!hc.connected || hc.rejected) return

    val scope = rememberCoroutineScope()
    // While busy is true the button is disabled and its label reads as in progress.
    var busy by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<SeriesPreview?>(null) }

    TextButton(
        onClick = {
            scope.launch {
                busy = true
                // Passing the app's hint function lets the library do the lookup; a non-null
                // result here opens the dialog.
                preview = app.library.previewHardcoverSeries(workIds, app::hardcoverSeriesHints)
                busy = false
            }
        },
        enabled = !busy,
        modifier = modifier,
    ) {
        Text(if (busy) "Asking Hardcover…" else "Update series from Hardcover", color = Night.candle)
    }

    preview?.let { found ->
        AlertDialog(
            onDismissRequest = { preview = null },
            containerColor = Night.dusk,
            title = {
                Text(if (found.changes.isEmpty()) "Nothing to change" else "Update series from Hardcover")
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    found.changes.forEach { change ->
                        Text(shown(change), color = Night.text)
                    }
                    // Unmatched works are listed separately so the user sees which ones stay
                    // unchanged.
                    if (found.unmatched.isNotEmpty()) {
                        Text(
                            "Not found on Hardcover, unchanged: ${found.unmatched.joinToString()}",
                            color = Night.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                if (found.changes.isEmpty()) {
                    // With no changes there is only an OK button; Apply and Cancel appear only
                    // when something can change.
                    TextButton(onClick = { preview = null }) { Text("OK", color = Night.candle) }
                } else {
                    TextButton(
                        onClick = {
                            scope.launch {
                                app.library.applyHardcoverSeries(found.changes)
                                // Preview is cleared only after applying finishes, so the dialog
                                // stays open until the update completes.
                                preview = null
                            }
                        },
                    ) { Text("Apply", color = Night.candle) }
                }
            },
            dismissButton = {
                if (found.changes.isNotEmpty()) {
                    TextButton(onClick = { preview = null }) { Text("Cancel", color = Night.muted) }
                }
            },
        )
    }
}
