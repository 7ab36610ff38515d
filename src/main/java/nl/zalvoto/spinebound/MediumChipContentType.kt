/*
 * Turns a list index into the content type of the medium found at items[index].
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Medium

internal class MediumChipContentType(
	private val contentType: (Medium) -> Any?,
	private val items: List<Medium>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
