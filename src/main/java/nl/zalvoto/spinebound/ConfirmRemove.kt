package nl.zalvoto.spinebound

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * A simple inline yes/no dialog for removing, in the app's palette. [title] + copy.
 *
 * @param title the dialog title, e.g. "Remove from your collection?".
 * @param text the explanatory copy below the title.
 * @param confirmText the destructive confirm button label.
 * @param onConfirm runs on confirm; the dialog also closes.
 * @param onDismiss runs on Cancel/tap-away.
 */
@Composable
fun ConfirmRemoveDialog(
    title: String,
    text: String,
    confirmText: String = "Remove",
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm runs onConfirm then onDismiss, so onDismiss runs on every close path and should only
    // hide the dialog. Callers needn't close it after confirming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = { onConfirm(); onDismiss() }) {
                // The error colour marks this action as destructive.
                Text(confirmText, color = Night.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = Night.dusk,
    )
}
