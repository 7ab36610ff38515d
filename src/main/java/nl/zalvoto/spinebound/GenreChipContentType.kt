/*
 * Turns a list index into the content type of the genre found at items[index].
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Genre

internal class GenreChipContentType(
	private val contentType: (Genre) -> Any?,
	private val items: List<Genre>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
