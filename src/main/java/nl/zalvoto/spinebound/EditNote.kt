package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member
import nl.zalvoto.spinebound.shared.NoteEntry
import nl.zalvoto.spinebound.shared.NoteVisibility

/** Replaces the text and visibility of [note] on behalf of [me]. */
suspend fun editNote(
    library: Library,
    note: NoteEntry,
    me: Member,
    text: String,
    visibility: NoteVisibility
) {
    // Only the note's id is passed; its current text and visibility are not used.
    library.editNote(note.id, me.id, text, visibility)
}
