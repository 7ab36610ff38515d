/*
 * Turns a list index into the content type of the reading status found at items[index].
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.ReadingStatus

internal class ReadingStatusContentType(
	private val contentType: (ReadingStatus) -> Any?,
	private val items: List<ReadingStatus>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
