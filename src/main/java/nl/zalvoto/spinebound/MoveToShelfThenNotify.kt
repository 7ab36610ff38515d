package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Library
import nl.zalvoto.spinebound.shared.ShelfItem

/** Puts the selected books on one shelf, then tells the caller which shelf they were moved to. */
internal suspend fun moveToShelfThenNotify(library: Library, selected: List<ShelfItem>, shelfId: String?, onMoved: (String?) -> Unit) {
    library.moveToShelf(selected.map { it.copy.id }.toSet(), shelfId)
    // Reached only once the move returns; a failure skips the notification.
    onMoved(shelfId)
}
