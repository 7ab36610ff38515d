/*
 * Turns a list index into the key of the reading status stored at items[index].
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ReadingStatus

internal class ReadingStatusKey(
	private val key: (ReadingStatus) -> Any?,
	private val items: List<ReadingStatus>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
