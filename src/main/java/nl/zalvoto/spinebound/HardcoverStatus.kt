package nl.zalvoto.spinebound

/**
 * Rejected can be true while still connected; clear() resets both together.
 */
data class HardcoverStatus(
    val connected: Boolean,
    val username: String? = null,
    val rejected: Boolean = false,
    /** True when the stored tokens include a refresh token (OAuth); false for a pasted token. */
    val oauth: Boolean = false,
)
