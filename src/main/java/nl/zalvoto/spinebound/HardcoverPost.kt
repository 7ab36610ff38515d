/*
 * Fits the app's shared request path to the HttpPost interface.
 */
package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.HttpPost

/** Plain Hardcover POST through [SpineboundApp.request]. */
class HardcoverPost(private val app: SpineboundApp) : HttpPost {
    /**
     * Unlike BudgetedHttpPost, it checks no counter, and errors from request, such as
     * HttpStatusException, reach the caller unchanged.
     */
    override suspend fun post(url: String, headers: Map<String, String>, body: String?): String =
        app.request("POST", url, headers, body)
}
