/*
 * Reads a URI's full text as UTF-8, or null when no stream opens.
 */
package nl.zalvoto.spinebound

import android.content.Context
import android.net.Uri

internal fun readCsv(context: Context, uri: Uri): String? =
    context.contentResolver.openInputStream(uri)
        ?.use { it.reader().readText() }
