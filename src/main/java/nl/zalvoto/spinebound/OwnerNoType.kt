/*
 * Maps every string to null; Nothing? permits no other result.
 */
package nl.zalvoto.spinebound

internal object OwnerNoType : Function1<String, Nothing?> {
    override fun invoke(value: String): Nothing? = null
}
