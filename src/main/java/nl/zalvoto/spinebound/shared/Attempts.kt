package nl.zalvoto.spinebound.shared

import java.util.concurrent.CancellationException

/**
 * Where the lookup attempts went wrong: one entry per source, in order, with
 * the failure message. [unavailable] holds the sources whose failure may pass
 * on a retry.
 */
internal class Attempts {
    /**
     * LinkedHashMap keeps sources in the order they first failed.
     */
    val failed: MutableMap<LookupSource, String> = LinkedHashMap()
    val unavailable = mutableSetOf<LookupSource>()

    /** Runs one source's query; one source failing must not sink the build. */
    suspend fun <T> attempt(source: LookupSource, query: suspend () -> T?): T? =
        try {
            query()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the source being recorded
            // as failed.
            throw e
        } catch (e: Exception) {
            // Without a message, the exception's class name is stored instead.
            failed[source] = e.message ?: e::class.simpleName.orEmpty()
            if (e.mayPassOnRetry()) unavailable += source
            null
        }
}
