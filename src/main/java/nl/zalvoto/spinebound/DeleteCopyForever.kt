package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

/**
 * The cover is deleted only if deleteForever returns without throwing.
 */
suspend fun deleteCopyForever(library: Library, copyId: String, app: SpineboundApp) {
    // The library hands back the cover that is no longer used, if any
    library.deleteForever(copyId)?.let(app.covers::delete)
}
