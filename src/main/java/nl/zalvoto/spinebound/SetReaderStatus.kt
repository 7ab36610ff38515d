/*
 * Sets a reader's reading status for a work with the same library call that setMyStatus uses.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.Work

suspend fun setReaderStatus(library: Library, reader: Member, work: Work, status: ReadingStatus) {
    library.setStatus(reader.id, work.id, status)
}
