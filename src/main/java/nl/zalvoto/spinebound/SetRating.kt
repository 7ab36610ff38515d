/*
 * Sets a reader's rating for a work, and null quarters pass through unchanged to the library.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.Work

suspend fun setRating(library: Library, reader: Member, work: Work, quarters: Int?) {
    library.setRating(reader.id, work.id, quarters)
}
