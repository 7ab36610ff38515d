package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.FinalUrl

/** [FinalUrl] that resolves a URL by following its redirects through the app. */
internal class FollowRedirectsUrl(private val app: SpineboundApp) : FinalUrl {
    /**
     * Delegates entirely to app.followRedirects and adds no caching or checks of its own.
     */
    override suspend fun of(url: String): String = app.followRedirects(url)
}
