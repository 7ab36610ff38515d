package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.Member

/**
 * Set arithmetic means adding an existing owner or removing an absent one changes nothing.
 */
suspend fun setCopyOwners(library: Library, copyId: String, selected: Boolean, owners: Set<String>, member: Member) {
    // Toggles the member's ownership of the copy.
    library.setOwners(copyId, if (selected) (owners - member.id) else (owners + member.id))
}
