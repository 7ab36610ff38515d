/*
 * Exports the backup to the given document and reports to a panel through Compose state: a message
 * always, and the failure flag only on error.
 */
package nl.zalvoto.spinebound

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveBackupForPanel(
    context: Context,
    uri: Uri,
    app: SpineboundApp,
    failed: MutableState<Boolean>,
    message: MutableState<String>,
) {
    message.value = try {
        context.contentResolver.openOutputStream(uri)!!.use { app.backup.export(it) }
            .let { "Saved: " + summary(it) + "." }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as a save
        // failure.
        throw e
    } catch (e: Exception) {
        failed.value = true
        "Couldn't save the backup (${e.message})."
    }
}
