package nl.zalvoto.spinebound

import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import nl.zalvoto.spinebound.shared.RateLimitedException
import nl.zalvoto.spinebound.shared.RateLimiter

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Applies [RateLimiter] to requests bound for [HOST] (Open Library cover images). While the
 * limiter refuses, acquisition is retried every second; afterwards a 429 response (with its
 * Retry-After, if numeric) or a success is reported back to the limiter.
 */
class OpenLibraryCoverInterceptor(private val limiter: RateLimiter) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Other hosts bypass the limiter entirely and report nothing to it.
        if (request.url.host != HOST) return chain.proceed(request)

        // Perform acquisition while honoring cancellation while blocked
        runBlocking {
            while (true) {
                // Checked before each attempt, so a cancelled call stops waiting within about a
                // second.
                if (chain.call().isCanceled()) {
                    // Use IOException for cancellation to match OkHttp semantics
                    throw IOException("Canceled")
                }
                try {
                    limiter.acquire()
                    break
                } catch (e: RateLimitedException) {
                    delay(1_000)
                }
            }
        }

        val response = chain.proceed(request)
        // Record result without cancellation checks
        runBlocking {
            if (response.code == 429) {
                // Only whole seconds parse: "120" gives 120_000 ms, while an HTTP-date gives null.
                val retryAfterMs = response.header("Retry-After")?.toLongOrNull()?.times(1_000)
                limiter.onTooManyRequests(retryAfterMs)
            } else {
                limiter.onSuccess()
            }
        }
        return response
    }

    private companion object {
        const val HOST = "covers.openlibrary.org"
    }
}
