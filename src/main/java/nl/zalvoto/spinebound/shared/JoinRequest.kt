/*
 * Serializable join message from a device; when omitted, platform and appVersion stay empty and
 * protocol defaults to PROTOCOL.
 */
package nl.zalvoto.spinebound.shared

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequest(
    val code: String,
    val deviceName: String,
    val platform: String = "",
    val appVersion: String = "",
    val protocol: Int = PROTOCOL,
)
