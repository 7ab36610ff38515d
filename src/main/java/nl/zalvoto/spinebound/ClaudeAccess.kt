package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import nl.zalvoto.spinebound.shared.McpKey
import nl.zalvoto.spinebound.shared.McpScope
import nl.zalvoto.spinebound.shared.NewMcpKey

/**
 * The revoke / reload / create work behind the Claude-access cards. Failures
 * other than cancellation are described into the problem state for the UI.
 */

/** Revokes the key, then reloads the list even when revoking failed. */
private suspend fun revokeKeyAndReload(
    app: SpineboundApp,
    key: McpKey,
    problem: MutableState<String?>,
    keys: MutableState<List<McpKey>>,
) {
    try {
        app.sync.revokeMcpKey(key.id)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine ends it rather than being shown as a problem.
        throw e
    } catch (e: Exception) {
        problem.value = describe(e)
    }
    // Runs after a failed revoke too, so the list again matches the server.
    loadKeys(app, keys, problem)
}

/** Re-reads the key list from the server. */
private suspend fun reloadKeys(
    app: SpineboundApp,
    keys: MutableState<List<McpKey>>,
    problem: MutableState<String?>,
) = loadKeys(app, keys, problem)

/**
 * Creates a key with the trimmed label, with READ_WRITE scope when write is set and READ
 * otherwise.
 */
private suspend fun createKey(
    app: SpineboundApp,
    label: MutableState<String>,
    write: MutableState<Boolean>,
    reader: MutableState<String>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    onCreated: (McpKey) -> Unit,
) {
    try {
        val created = app.sync.createMcpKey(
            NewMcpKey(
                label = label.value.trim(),
                scope = if (write.value) McpScope.READ_WRITE else McpScope.READ,
                // An empty reader is sent as null.
                readerProfileId = reader.value.ifEmpty { null })
        )
        onCreated(created)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        problem.value = describe(e)
        // Busy is cleared only on failure; after a successful create it stays set.
        busy.value = false
    }
}
