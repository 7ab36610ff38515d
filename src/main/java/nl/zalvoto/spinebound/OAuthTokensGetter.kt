/*
 * Exposes HardcoverToken.oauthTokens() as a function, and a null result passes through unchanged.
 */
package nl.zalvoto.spinebound

class OAuthTokensGetter(private val token: HardcoverToken) : () -> HardcoverTokens? {
    override fun invoke(): HardcoverTokens? = token.oauthTokens()
}
