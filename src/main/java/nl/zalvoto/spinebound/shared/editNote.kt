package nl.zalvoto.spinebound.shared

/** Edit a reader's note. Empty text deletes the note. */
internal suspend fun Library.editNote(text: String, noteId: String, memberId: String, visibility: NoteVisibility): Int {
    val body = text.trim()
    // Whitespace-only text also deletes the note; otherwise the trimmed text is stored.
    return if (body.isEmpty()) dao.deleteNote(noteId, memberId)
    else dao.updateNote(noteId, memberId, body, visibility, nowMillis())
}
