/*
 * Turns a list index into the key of the genre stored at items[index].
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Genre

internal class GenreChipKey(
	private val key: (Genre) -> Any?,
	private val items: List<Genre>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
