package nl.zalvoto.spinebound

import androidx.compose.runtime.MutableState
import nl.zalvoto.spinebound.shared.BoxSet
import nl.zalvoto.spinebound.shared.BrowseItem
import nl.zalvoto.spinebound.shared.Isbn
import nl.zalvoto.spinebound.shared.Library

private suspend fun removeFromBox(library: Library, item: BrowseItem) {
    library.removeFromBox(item.item.copy.id)
}

private suspend fun addCopyToBox(library: Library, boxId: String, id: String) {
    library.addToBox(boxId, setOf(id))
}

private suspend fun moveToShelf(library: Library, books: List<BrowseItem>, shelfId: String) {
    // Ids are collected into a set, so a copy listed twice is passed only once.
    library.moveToShelf(books.map { it.item.copy.id }.toSet(), shelfId)
}

private suspend fun dissolveBox(library: Library, boxId: String) {
    library.dissolveBox(boxId)
}

private suspend fun addIdsToBox(library: Library, box: BoxSet, ids: Set<String>) {
    library.addToBox(box.id, ids)
}

private suspend fun createBoxFromTitle(
    library: Library,
    title: MutableState<String>,
    ids: Set<String>,
    parsed: Isbn?,
) {
    // The title is trimmed before use; without a parsed ISBN the box gets a null ISBN-13.
    library.createBoxFromCopies(
        title.value.trim(),
        ids,
        parsed?.isbn13,
    )
}
