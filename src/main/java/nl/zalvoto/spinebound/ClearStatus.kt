/*
 * Clears a reader's status on a work by passing both ids to the library.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Work

suspend fun clearStatus(library: Library, reader: Member, work: Work) {
    library.clearStatus(reader.id, work.id)
}
