package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.HttpPost

/** Token exchange posts through the same [SpineboundApp.request] path. */
class HardcoverOAuthPost(private val app: SpineboundApp) : HttpPost {
    /**
     * No request counting; every token exchange posts directly.
     */
    override suspend fun post(url: String, headers: Map<String, String>, body: String?): String =
        app.request("POST", url, headers, body)
}
