package nl.zalvoto.spinebound

import nl.zalvoto.spinebound.shared.CLIENT_VERSION_HEADER
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the Bearer auth that [SpineboundApp.sync] holds for the request's URL, read fresh on
 * every call so a change applies to the next request with no client rebuild.
 */
class AuthInterceptor(private val app: SpineboundApp) : Interceptor {
    /**
     * Requests with no auth for their URL pass through unchanged, without the version header too.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val auth = app.sync.coverAuth(req.url.toString()) ?: return chain.proceed(req)
        return chain.proceed(
            req.newBuilder()
                .header("Authorization", "Bearer $auth")
                .header(CLIENT_VERSION_HEADER, "5007")
                .build(),
        )
    }
}
