/*
 * Changes the format and platform of one copy by delegating to the library.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookFormat
import nl.zalvoto.spinebound.shared.Library

suspend fun editCopy(library: Library, copyId: String, format: BookFormat, platform: String) {
    library.editCopy(copyId, format, platform)
}
