package nl.zalvoto.spinebound.shared

/**
 * A device claim: pairs a device ([deviceId]) with the member ([memberId])
 * who claimed it.
 */
data class DeviceClaim(val deviceId: String, val memberId: String)
