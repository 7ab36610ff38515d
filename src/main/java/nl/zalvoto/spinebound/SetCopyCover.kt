/*
 * Sets a copy's cover by hash, then deletes any cover the library returns.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library

suspend fun setCopyCover(library: Library, copyId: String, hash: String, app: SpineboundApp) {
    library.setCopyCover(copyId, null, hash)?.let(app.covers::delete)
}
