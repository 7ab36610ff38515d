package nl.zalvoto.spinebound.shared

/**
 * Resolves the final URL for a given URL.
 */
interface FinalUrl {
    /** Resolve [url] to its final URL. */
    suspend fun of(url: String): String
}
