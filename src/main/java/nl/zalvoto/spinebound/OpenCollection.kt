/*
 * Holds one collection and, when called, passes that collection's id to the open callback.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.BookCollection

internal class OpenCollection(
    private val onOpen: (String) -> Unit,
    private val c: BookCollection,
) : () -> Unit {

    override fun invoke() {
        onOpen(c.id)
    }
}
