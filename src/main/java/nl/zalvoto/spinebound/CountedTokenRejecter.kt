/*
 * Exposes HardcoverToken.markRejected() as a no-argument function, with one mark per call.
 */
package nl.zalvoto.spinebound

class CountedTokenRejecter(private val token: HardcoverToken) : () -> Unit {
    override fun invoke() = token.markRejected()
}
