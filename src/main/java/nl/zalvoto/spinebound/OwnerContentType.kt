/*
 * Looks up items[index] and returns the content type of that owner id.
 */
package nl.zalvoto.spinebound

internal class OwnerContentType(
	private val contentType: (String) -> Any?,
	private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
