/*
 * Records the given member's reading status for a work by passing the member and work ids to the
 * library.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.ReadingStatus
import nl.zalvoto.spinebound.shared.Work

suspend fun setMyStatus(library: Library, me: Member, work: Work, status: ReadingStatus) {
    library.setStatus(me.id, work.id, status)
}
