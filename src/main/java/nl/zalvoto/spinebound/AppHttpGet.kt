package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.HttpGet
import nl.zalvoto.spinebound.shared.HttpStatusException

/** GETs through [SpineboundApp.request]; a 404 comes back as null instead of a failure. */
class AppHttpGet(private val app: SpineboundApp) : HttpGet {
    override suspend fun get(url: String, headers: Map<String, String>): String? =
        try {
            app.request("GET", url, headers, null)
        } catch (error: HttpStatusException) {
            // Only 404 maps to null; other statuses and non-status errors still propagate.
            if (error.status == 404) null else throw error
        }
}
