/*
 * Guards a destructive wipe behind a finished export: the backup is written to the chosen
 * document, and wipeAndRestart is reached only if that write throws nothing. A failed write
 * instead clears busy and sets a problem message.
 */
package nl.zalvoto.spinebound

import android.app.Activity
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Exports the backup, then — on success only — wipes and restarts the app. */
internal suspend fun startFreshSave(
    activity: Activity,
    uri: Uri,
    app: SpineboundApp,
    busy: MutableState<Boolean>,
    problem: MutableState<String?>,
    scope: CoroutineScope,
    connected: Boolean,
    leave: MutableState<Boolean>,
    withReaders: MutableState<Boolean>,
) {
    try {
        activity.contentResolver.openOutputStream(uri)!!.use { app.backup.export(it) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so it skips both the problem report and the wipe.
        throw e
    } catch (e: Exception) {
        busy.value = false
        problem.value = "The backup failed (${e.message}), so nothing was wiped."
        return
    }
    wipeAndRestart(scope, connected, app, activity, leave, withReaders, busy, problem)
}
