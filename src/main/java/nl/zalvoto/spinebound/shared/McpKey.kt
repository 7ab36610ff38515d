/*
 * Serializable key record holding its McpScope, an optional member id, creation and last-seen
 * times, and a key that defaults to null.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class McpKey(
    val id: String,
    val label: String,
    val scope: McpScope,
    val memberId: String?,
    val createdAt: Long,
    val lastSeenAt: Long?,
    /** Volledige sleutel, optioneel. */
    val key: String? = null,
)
