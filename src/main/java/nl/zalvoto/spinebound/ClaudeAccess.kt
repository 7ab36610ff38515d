/*
 * Manages MCP access keys for the connected household: it lists the keys, revokes them, creates
 * them and shows a new secret once. ClaudeAccessPanel fetches the key list through app.sync and
 * keeps every piece of shared UI state: the list, the error text, which dialog is open and which
 * key is armed for revoking. CreateKeyDialog sends a NewMcpKey and hands the returned McpKey back
 * through onCreated. The panel then swaps to ShownKeyDialog and reloads the list, and
 * ShownKeyDialog copies the secret or the ready-made command to the clipboard.
 */
package nl.zalvoto.spinebound

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.zalvoto.spinebound.shared.McpKey
import nl.zalvoto.spinebound.shared.McpScope
import nl.zalvoto.spinebound.shared.NewMcpKey

/**
 * The "Claude access" panel: the household's MCP keys. From here you see each key's access, the
 * reader it acts as and how recently it was used, make a key, and revoke one. A new key is shown
 * once, with the `claude mcp add` one-liner to wire it into Claude Code.
 */
@Composable
fun ClaudeAccessPanel(app: SpineboundApp) {
    // status is read twice: connected decides whether anything renders, and server supplies the
    // base URI for the add command.
    val status by app.sync.status.collectAsState()
    val connected = status.connected

    // The panel only exists while connected to a server.
    if (!connected) return

    val scope = rememberCoroutineScope()
    // Starts as an empty list, so until members arrive every key reads "any reader" and the create
    // dialog offers no named readers.
    val members by app.library.members.collectAsState(initial = emptyList())

    // Null means no list has loaded yet, which is different from an empty list: null shows neither
    // rows nor "No keys yet.".
    var keys by remember { mutableStateOf<List<McpKey>?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var justCreated by remember { mutableStateOf<McpKey?>(null) }
    // Holds the id of the one key whose button is armed. Because it is a single value, tapping
    // Revoke on another key moves the arm there instead of arming both.
    var confirmingRevoke by remember { mutableStateOf<String?>(null) }

    // On success it replaces the list and clears any error. On failure it keeps the previous list
    // and only sets problem. CancellationException is rethrown so that cancellation, for example
    // when the panel leaves composition, ends the coroutine instead of showing up as an error.
    suspend fun load() {
        try {
            keys = app.sync.mcpKeys()
            problem = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = describe(e)
        }
    }

    // Keyed on Unit, so it loads once each time the panel enters composition. After a disconnect
    // the early return drops the panel, and a reconnect loads the list again.
    LaunchedEffect(Unit) { load() }

    SectionTitle("Claude access", modifier = Modifier.padding(top = 8.dp))

    Panel(padding = 12.dp) {
        Text(
            "Let Claude read your library, or change it too. Each key is its own connection; revoke " +
                "one and it stops working at once.",
            style = MaterialTheme.typography.bodyMedium,
            color = Night.muted,
        )

        keys?.forEach { key ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(key.label, color = Night.text)
                    // A null memberId, or one not among the loaded members, falls back to the text
                    // "any reader".
                    val acts = members.find { it.id == key.memberId }?.name ?: "any reader"
                    // A read-only key with no member that has never been used renders as "Read
                    // only · any reader · created … · never used".
                    Text(
                        listOf(
                            if (key.scope == McpScope.READ_WRITE) "Read & write" else "Read only",
                            acts,
                            "created ${relativeTime(key.createdAt)}",
                            key.lastSeenAt?.let { "used ${relativeTime(it)}" } ?: "never used",
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = Night.muted,
                    )
                }
                // Revoking takes two taps: Revoke, then Confirm.
                TextButton(onClick = {
                    if (confirmingRevoke == key.id) {
                        // Disarmed before the launch, so the button goes back to "Revoke" at once,
                        // whether the call succeeds or fails.
                        confirmingRevoke = null
                        scope.launch {
                            try {
                                app.sync.revokeMcpKey(key.id)
                                // Reloads only after a successful revoke, so the row disappears
                                // just when the server has accepted it. If revoke throws, load is
                                // skipped and the error appears under the list.
                                load()
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                problem = describe(e)
                            }
                        }
                    } else {
                        // The first tap only arms this key; nothing is sent to the server.
                        confirmingRevoke = key.id
                    }
                }) {
                    Text(
                        if (confirmingRevoke == key.id) "Confirm" else "Revoke",
                        color = Night.error,
                    )
                }
            }
        }
        // Comparing with true is false while keys is null, so the empty message appears only after
        // a load has returned no keys.
        if (keys?.isEmpty() == true) {
            Text("No keys yet.", style = MaterialTheme.typography.bodyMedium, color = Night.muted)
        }
        problem?.let { Text(it, color = Night.error, style = MaterialTheme.typography.bodyMedium) }

        PillOutlinedButton(
            text = "Create a key…",
            onClick = { creating = true },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // onCreated clears creating and sets justCreated in the same callback, so the create dialog is
    // replaced by the shown-key dialog in one recomposition.
    if (creating) {
        // Turns members into id-to-name pairs, so the dialog needs no knowledge of the member
        // type.
        val readers = members.map { it.id to it.name }
        CreateKeyDialog(
            readers = readers,
            app = app,
            onDismiss = { creating = false },
            onCreated = { key ->
                creating = false
                justCreated = key
                scope.launch { load() }
            },
        )
    }

    // Shown once, on the screen where it is made, and never again.
    justCreated?.let { key ->
        val uri = status.server ?: "https://spinebound.example"
        // When status has no server, the fallback URI goes into the displayed command. Closing the
        // dialog clears justCreated, and nothing else in the panel sets it again for that key.
        ShownKeyDialog(key = key, serverUri = uri, onClose = { justCreated = null })
    }
}

/** The "any reader" choice: Claude names the reader the key acts as. */
private const val ANY_READER = ""

/** The command that adds the key to Claude Code. */
private fun addCommand(serverUri: String, key: String): String =
    "claude mcp add --transport http spinebound $serverUri/api/v1/mcp" +
        " --header \"Authorization: Bearer $key\""

/**
 * Collects a label, an access scope and an optional acting reader, then creates the key. While the
 * request runs, busy locks every field, both buttons and outside dismissal. On success the dialog
 * leaves control to onCreated; on failure it shows the error and unlocks for a retry.
 */
@Composable
private fun CreateKeyDialog(
    readers: List<Pair<String, String>>,
    app: SpineboundApp,
    onDismiss: () -> Unit,
    onCreated: (McpKey) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var label by remember { mutableStateOf("Claude") }
    var readWrite by remember { mutableStateOf(false) }
    // Holds either a member id or ANY_READER. Every option compares against this one value, so
    // exactly one option shows as selected.
    var readerChoice by remember { mutableStateOf(ANY_READER) }
    // Reset only on failure: on success the caller removes the dialog, so nothing needs to unlock.
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    // Ignoring dismissal while busy keeps the dialog in composition. Leaving composition would
    // cancel its remembered scope and drop the request mid-flight.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Night.dusk,
        title = { Text("New Claude key") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text("Label, for your own list") },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("Access", style = MaterialTheme.typography.labelMedium, color = Night.muted)
                // The two access options use one boolean, so selecting one always deselects the
                // other.
                ReaderChoice("Read only", selected = !readWrite, enabled = !busy) {
                    readWrite = false
                }
                ReaderChoice("Read & write", selected = readWrite, enabled = !busy) {
                    readWrite = true
                }
                Text("Acts as", style = MaterialTheme.typography.labelMedium, color = Night.muted)
                ReaderChoice(
                    "Any reader (Claude names who)",
                    selected = readerChoice == ANY_READER,
                    enabled = !busy,
                ) {
                    readerChoice = ANY_READER
                }
                readers.forEach { (id, name) ->
                    ReaderChoice(name, selected = readerChoice == id, enabled = !busy) { readerChoice = id }
                }
                problem?.let { Text(it, color = Night.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && label.isNotBlank(),
                onClick = {
                    busy = true
                    problem = null
                    scope.launch {
                        try {
                            // The label is trimmed, so "  Claude  " is sent as "Claude". The
                            // confirm button needs a non-blank label, so the trimmed value is
                            // never empty.
                            val key = app.sync.createMcpKey(NewMcpKey(
                                label = label.trim(),
                                scope = if (readWrite) McpScope.READ_WRITE else McpScope.READ,
                                memberId = readerChoice.ifBlank { null },
                            ))
                            // Called without resetting busy, because the caller closes this dialog
                            // in response.
                            onCreated(key)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            problem = describe(e)
                            // Clearing busy re-enables the fields and buttons, so the user can
                            // correct the input and try again.
                            busy = false
                        }
                    }
                },
            ) { Text(if (busy) "Creating…" else "Create") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The secret, shown once. It comes back from the server exactly once, then never again: closing
 * this dialog with the key not copied means making a new one.
 */
@Composable
private fun ShownKeyDialog(key: McpKey, serverUri: String, onClose: () -> Unit) {
    val context = LocalContext.current
    val secret = key.key.orEmpty()
    val oneLiner = addCommand(serverUri, secret)
    // Set by either copy button and never cleared while the dialog lives, so "Copied." does not
    // say which value was copied last.
    var copied by remember { mutableStateOf(false) }

    /**
     * The key is a credential, so it is copied flagged `IS_SENSITIVE`, which keeps Android from
     * showing it in its clipboard preview. [value] is not always the key, because a copy is also
     * offered for the one-liner that carries it.
     */
    fun copy(value: String) {
        val clip = ClipData.newPlainText("Spinebound Claude key", value)
        clip.description.extras = PersistableBundle().apply {
            putBoolean("android.content.extra.IS_SENSITIVE", true)
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(clip)
        copied = true
    }

    // The empty handler keeps back presses and outside taps from closing the dialog. Only Done
    // calls onClose, which lets the panel clear justCreated.
    AlertDialog(
        onDismissRequest = { /* only its own buttons get it out */ },
        containerColor = Night.dusk,
        title = { Text("Copy this now") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "This key is shown once. Once you close this it can't be shown again; make a new key " +
                        "if you lose it.",
                    color = Night.text,
                )
                // The secret is shown in full as plain text, so the user can read it off the
                // screen as well as copy it.
                Text(
                    secret,
                    style = MaterialTheme.typography.bodyMedium,
                    color = Night.starlight,
                )
                Text(
                    "To add it to Claude Code, run:",
                    style = MaterialTheme.typography.bodySmall,
                    color = Night.muted,
                )
                Text(
                    oneLiner,
                    style = MaterialTheme.typography.bodySmall,
                    color = Night.text,
                )
                if (copied) Text("Copied.", color = Night.sage)
            }
        },
        confirmButton = {
            TextButton(onClick = { copy(oneLiner) }) { Text("Copy command") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Copies the bare key, for use somewhere other than the Claude Code command.
                TextButton(onClick = { copy(secret) }) { Text("Copy key") }
                TextButton(onClick = onClose) { Text("Done") }
            }
        },
    )
}
