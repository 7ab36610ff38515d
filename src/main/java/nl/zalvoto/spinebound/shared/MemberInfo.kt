/*
 * Serializable record holding a member's id, name and color.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class MemberInfo(val id: String, val name: String, val color: String)
