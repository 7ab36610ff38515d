/*
 * Serializable invite payload whose optional memberId is null when it is left out.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class NewInvite(
    val memberId: String? = null,
)
