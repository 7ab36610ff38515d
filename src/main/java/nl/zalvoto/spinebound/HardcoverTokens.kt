package nl.zalvoto.spinebound

import kotlinx.serialization.Serializable

/**
 * A Hardcover credential, persisted as JSON in the encrypted [HardcoverToken] store.
 * A pasted token has no [refresh] token and [expiresAt] = 0.
 */
@Serializable
data class HardcoverTokens(
    val access: String,
    val refresh: String? = null,
    /** Access-token expiry; 0 when there is no expiry. */
    val expiresAt: Long = 0L,
)
