package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/** Applies an edit-sheet save: creates a new reader or updates an existing one. */
suspend fun saveMember(library: Library, member: Member, saved: Member) {
    // An empty id means not yet stored; create takes only name and color.
    if (member.id.isEmpty()) {
        library.createMember(saved.name, saved.color)
    } else {
        library.updateMember(saved)
    }
}
