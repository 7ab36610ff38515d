package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/** Deletes note [id] on behalf of [me]. */
suspend fun deleteNote(library: Library, id: String, me: Member) {
    // Passes only the member's id as the acting identity.
    library.deleteNote(id, me.id)
}
