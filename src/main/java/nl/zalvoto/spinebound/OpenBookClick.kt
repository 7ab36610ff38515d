package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BrowseItem

// Opens the book for the copy behind the given browse item.
private class OpenBookClick(
    private val onOpenBook: (String) -> Unit,
    private val item: BrowseItem,
) : () -> Unit {
    override fun invoke() {
        // The id is read at click time from the item given at construction.
        onOpenBook(item.item.copy.id)
    }
}
