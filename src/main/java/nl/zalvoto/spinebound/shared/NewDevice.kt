/*
 * Serializable device description, where any omitted field falls back to an empty string or the
 * PROTOCOL constant.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class NewDevice(
    val deviceName: String,
    val platform: String = "",
    val appVersion: String = "",
    val protocol: Int = PROTOCOL,
)
