/*
 * Returns null as the content type for every entry, whatever its kind.
 */
package nl.zalvoto.spinebound

internal object BookNullContentType : (Entry) -> Any? {
    override fun invoke(entry: Entry) = null
}
