/*
 * Serializable record of one device, with its id, name, platform, timestamps and whether it is
 * current or the owner.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

/**
 * Because owner, reader and appVersion have defaults, input that lacks those fields still decodes.
 */
@Serializable
data class DeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
    val createdAt: Long,
    val lastSeenAt: Long?,
    val current: Boolean,
    val owner: Boolean = false,
    val reader: String? = null,
    val appVersion: String? = null,
)
