/*
 * Saves a reading event by handing it whole to the library.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ReadingEvent

suspend fun saveRead(library: Library, event: ReadingEvent) {
    library.saveRead(event)
}
