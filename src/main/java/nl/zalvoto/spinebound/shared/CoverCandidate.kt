package nl.zalvoto.spinebound.shared

/**
 * One selectable cover: an image [url], where it came from, and an optional backup [fallbackUrl].
 */
data class CoverCandidate(val url: String, val source: CoverSource, val fallbackUrl: String? = null)
