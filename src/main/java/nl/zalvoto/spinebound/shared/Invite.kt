package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * Serializable, so renaming either property changes the encoded field names.
 */
@Serializable
data class Invite(val code: String, val expiresAt: Long)
