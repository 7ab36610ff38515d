/*
 * Serializable input holding a label, a scope that defaults to READ, and an optional memberId.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class NewMcpKey(
    val label: String,
    val scope: McpScope = McpScope.READ,
    val memberId: String? = null
)
