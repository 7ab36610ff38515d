/*
 * Turns a list index into the key of the medium stored at items[index].
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.Medium

internal class MediumChipKey(
	private val key: (Medium) -> Any?,
	private val items: List<Medium>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
