/*
 * Exposes HardcoverOAuth.refresh as a suspend function from a token to its Boolean result.
 */
package nl.zalvoto.spinebound

class HardcoverRefresh(private val oauth: HardcoverOAuth) : suspend (String) -> Boolean {
    override suspend fun invoke(token: String): Boolean = oauth.refresh(token)
}
