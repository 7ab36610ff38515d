package nl.zalvoto.spinebound.shared

import java.io.IOException

/**
 * A server answered with a non-2xx [status]: the [host] that answered, its `Retry-After` in seconds
 * when it sent one, and the start of its [body].
 */
class HttpStatusException(
    val status: Int,
    host: String,
    val retryAfterSeconds: Long?,
    val body: String?,
) : IOException("HTTP $status from $host")
