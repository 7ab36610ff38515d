/*
 * Deletes a reading event from the library by its id.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ReadingEvent

suspend fun deleteRead(library: Library, read: ReadingEvent) {
    library.deleteRead(read.id)
}
