/*
 * Writes the library's current works and members as UTF-8 CSV to the given content URI and reports
 * the outcome as a message string.
 */
package nl.zalvoto.spinebound

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.libraryCsv

suspend fun saveLibraryCsv(library: Library, context: Context, uri: Uri, message: MutableState<String?>) {
    message.value = try {
        // first() takes one snapshot of each flow rather than collecting updates.
        val works = library.browse.first()
        val members = library.members.first()
        val csv = libraryCsv(works, members)
        withContext(Dispatchers.IO) {
            context.contentResolver.openOutputStream(uri)!!.use {
                it.write(csv.toByteArray(Charsets.UTF_8))
            }
        }
        "Saved."
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of reporting a failed save.
        throw e
    } catch (e: Exception) {
        "Couldn't save the file (${e.message})."
    }
}
