/*
 * Archives one copy in the library, recording a removal reason and a note.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.RemovalReason

suspend fun archiveCopy(library: Library, copyId: String, reason: RemovalReason, note: String) {
    library.archive(copyId, reason, note)
}
