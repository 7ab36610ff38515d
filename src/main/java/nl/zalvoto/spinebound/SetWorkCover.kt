/*
 * Sets a work's cover by hash and deletes any cover the library returns.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Work

suspend fun setWorkCover(library: Library, work: Work, hash: String, app: SpineboundApp) {
    library.setCover(work.id, hash)?.let(app.covers::delete)
}
