package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.NoteVisibility

/** Adds a note with [text] and [visibility] to work [workId] on behalf of [me]. */
suspend fun addNote(
    library: Library,
    workId: String,
    me: Member,
    text: String,
    visibility: NoteVisibility
) {
    // Passes me.id as the author; text and visibility go through unchanged.
    library.addNote(workId, me.id, text, visibility)
}
