/*
 * Exposes HardcoverToken.get() as a function; each call reads it afresh and may return null.
 */
package nl.zalvoto.spinebound

class CountedTokenGetter(private val token: HardcoverToken) : () -> String? {
    override fun invoke(): String? = token.get()
}
