package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ShelfItem

@Suppress("FunctionName")
private class ItemContentTypeAt(
    private val contentType: (ShelfItem) -> Any,
    private val items: List<ShelfItem>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
