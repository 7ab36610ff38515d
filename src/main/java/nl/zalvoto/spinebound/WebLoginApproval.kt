/*
 * Lets a phone that is connected to sync approve a sign-in to the web admin by typing or scanning
 * an 8-character code. The panel shows a button only while sync reports connected, and the button
 * opens the dialog. The dialog keeps the typed code, a busy flag, an error and the result in
 * Compose state. Its confirm button first checks the code through app.sync.checkWebLogin. A result
 * with a client name switches the dialog to a consent view. Otherwise, or when the user presses
 * Allow there, it calls approveWebLogin with the same code and shows a confirmation.
 */
package nl.zalvoto.spinebound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.McpScope
import nl.zalvoto.spinebound.shared.WebLoginRequest
import nl.zalvoto.spinebound.shared.normalizeCode

/**
 * Pulls the 8-character code out of whatever the scanner read. The QR encodes
 * a full URL, but a code typed or pasted should work just as well.
 */
fun parseWebLoginCode(text: String): String? {
    // When the text has no "web-login?c=", substringAfter returns the whole string, so a bare
    // typed code goes straight to normalizeCode; for a scanned URL ending in
    // "web-login?c=ABCD1234", the code is "ABCD1234".
    val code = normalizeCode(text.substringAfter("web-login?c="))
    // Any other length after normalizing yields null, which keeps the Approve button disabled.
    return code.takeIf { it.length == 8 }
}

/** A short, human label for a User-Agent ("Chrome on Windows"). */
fun browserName(userAgent: String): String {
    // The order matters because Edge user agents also contain "Chrome/" and "Safari/", and Chrome
    // user agents contain "Safari/". The first match wins.
    val browser = listOf(
        "Edg/" to "Edge",
        "Firefox/" to "Firefox",
        "Chrome/" to "Chrome",
        "Safari/" to "Safari",
    ).firstOrNull { userAgent.contains(it.first) }?.second ?: "A browser"
    // Android user agents also contain "Linux", so Android is checked before Linux.
    val os = listOf(
        "Windows" to "Windows",
        "Mac OS X" to "macOS",
        "Android" to "Android",
        "iPhone" to "iOS",
        "Linux" to "Linux",
    ).firstOrNull { userAgent.contains(it.first) }?.second
    // For example, a Chrome user agent on Windows gives "Chrome on Windows", and an unmatched OS
    // gives just the browser label.
    return if (os != null) "$browser on $os" else browser
}

/**
 * The affordance for signing in to the web admin. Only shown while connected.
 */
@Composable
fun ApproveWebLoginPanel(app: SpineboundApp) {
    // collectAsState recomposes the panel when the sync status changes, so the panel disappears as
    // soon as the connection drops.
    val linked = app.sync.status.collectAsState().value.connected
    if (!linked) return
    var showing by remember { mutableStateOf(false) }
    Panel(padding = 12.dp) {
        Text(
            "Manage this household from a computer at library-admin.example/admin. " +
                "Approve the code it shows here; no password.",
            color = Night.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        PillOutlinedButton(
            text = "Approve web login…",
            onClick = { showing = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Dismissing sets showing to false, which removes the dialog and its remembered state, so
    // reopening it starts with an empty code.
    if (showing) {
        ApproveWebLoginDialog(app, onDismiss = { showing = false })
    }
}

@Composable
private fun ApproveWebLoginDialog(app: SpineboundApp, onDismiss: () -> Unit) {
    // The cast throws unless the hosting context is MainActivity, which supplies scanQr.
    val activity = LocalContext.current as MainActivity
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var codeText by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    /** Set once the code is approved: the message to show. */
    var confirmed by remember { mutableStateOf<String?>(null) }
    /** A Remote-MCP sign-in awaiting consent, found when the code is checked. */
    var consenting by remember { mutableStateOf<WebLoginRequest?>(null) }

    // This is recomputed on every recomposition from the field text; null disables the confirm
    // button.
    val code = parseWebLoginCode(codeText)
    // The delegated state is copied to a local val so it can be smart-cast to non-null below.
    val asks = consenting

    // Tapping outside or pressing back does nothing while a request is in flight.
    AlertDialog(
        containerColor = Night.dusk,
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(
                when {
                    // Confirmation takes precedence over the consent view, and the consent view
                    // over code entry.
                    confirmed != null -> "Done"
                    asks != null -> "Allow ${asks.clientName}?"
                    else -> "Approve web login"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when {
                    confirmed != null -> Text(confirmed!!, color = Night.text)
                    asks != null -> {
                        val request = asks
                        // Any scope other than READ_WRITE is described as read-only. This local
                        // name hides the coroutine scope only inside this branch.
                        val scope = when (request.scope) {
                            McpScope.READ_WRITE -> "read and change your library (add books, log reading)"
                            else -> "read your library"
                        }
                        Text(
                            "${request.clientName} wants to ${scope}, as this phone's reader. " +
                                "It sends you back to ${request.redirectHost}.",
                            color = Night.text,
                        )
                        Text(
                            "Only allow this if you started it yourself. You can revoke it under Claude access.",
                            color = Night.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    else -> {
                        Text(
                            "Only approve a code you see on your own screen. Whoever shows this code " +
                                "gets into the household's admin page.",
                            color = Night.text,
                        )
                        // Editing the field clears any earlier error.
                        OutlinedTextField(
                            value = codeText,
                            onValueChange = { codeText = it; error = null },
                            label = { Text("Code from the sign-in page") },
                            enabled = !busy,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Scanned text goes into the field as it is, and the error is set at once
                        // if no code can be parsed from it.
                        TextButton(
                            onClick = {
                                activity.scanQr(
                                    onText = { text ->
                                        codeText = text
                                        error = if (parseWebLoginCode(text) == null) "That isn't a Spinebound sign-in code." else null
                                    },
                                    onUnavailable = { error = it },
                                )
                            },
                            enabled = !busy,
                        ) { Text("Scan the QR instead") }
                    }
                }
                // The error shows under whichever view is current.
                error?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodyMedium) }
            }
        },
        confirmButton = {
            if (confirmed != null) {
                TextButton(onClick = onDismiss) { Text("Done") }
            } else {
                // Checks the code before approving it: a code with a client name
                // shows what it will grant first; other codes approve at once.
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // On the first press, asks is null, so the code is checked with
                                // the server. On Allow, the request already checked is reused.
                                // code!! relies on the button being enabled only when code is
                                // non-null.
                                val request = asks ?: app.sync.checkWebLogin(code!!)
                                // A null client name means a plain browser sign-in, which is
                                // approved without a consent step.
                                if (request.clientName != null && asks == null) {
                                    // A client sign-in: show what is being granted first.
                                    consenting = request
                                } else {
                                    // Both paths approve with the same code that was checked.
                                    val approved = app.sync.approveWebLogin(code!!)
                                    // Client sign-ins get a connected message. Browser sign-ins
                                    // name the browser from approved.browser, for example "Firefox
                                    // on Linux is now signed in…".
                                    confirmed = request.clientName
                                        ?.let { "$it is connected. It can now use your library until you revoke it." }
                                        ?: "${browserName(approved.browser)} is now signed in to this household for 12 hours."
                                }
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown so that a dialog closing mid-request is
                                // not reported as an error.
                                throw e
                            } catch (e: Exception) {
                                // Only the server's "invalid_code" error gets its own message; any
                                // other failure text comes from describe.
                                error = if (e is SyncHttpException && e.code == "invalid_code") {
                                    "That code isn't valid any more: it was used, or it ran out after 10 minutes. Reload the page for a new one."
                                } else describe(e)
                            }
                            // This runs after both success and caught failures, re-enabling the
                            // controls, but not after cancellation.
                            busy = false
                        }
                    },
                    enabled = !busy && code != null,
                ) { Text(if (busy) "Approving…" else if (asks != null) "Allow" else "Approve") }
            }
        },
        dismissButton = {
            if (confirmed == null) {
                // Cancel is hidden once approved, leaving only Done, and disabled while a request
                // runs.
                TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
            }
        },
    )
}
